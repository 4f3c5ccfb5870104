/*
 * Read-only view of the one clan name a join request carries.
 */
package com.belvofen.pzoprotocol.clans

interface RequestToJoinClanRequest {
    val clanName: String
}
