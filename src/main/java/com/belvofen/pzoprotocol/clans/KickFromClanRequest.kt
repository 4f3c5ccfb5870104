/*
 * Read-only contract for a kick request, exposing only the clan name.
 */
package com.belvofen.pzoprotocol.clans

interface KickFromClanRequest {

    val clanName: String
}
