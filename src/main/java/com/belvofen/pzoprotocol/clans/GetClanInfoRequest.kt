/*
 * Read-only contract for a clan-info request, exposing just its clan name.
 */
package com.belvofen.pzoprotocol.clans

interface GetClanInfoRequest {

    val clanName: String
}
