/*
 * Read-only contract for a leave-clan request, exposing only the clan name.
 */
package com.belvofen.pzoprotocol.clans

interface LeaveClanRequest {

    val clanName: String
}
