/*
 * Read-only contract for clan info: its name, its admin name and its member names.
 */
package com.belvofen.pzoprotocol.clans

interface GetClanInfoResponse {

    val clanName: String
    val adminName: String
    val membersList: List<String>

}
