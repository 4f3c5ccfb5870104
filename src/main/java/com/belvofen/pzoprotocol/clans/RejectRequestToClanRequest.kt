/*
 * Read-only view of a clan name and player for rejection.
 */
package com.belvofen.pzoprotocol.clans

interface RejectRequestToClanRequest {
    val clanName: String
    val player: String
}
