package com.belvofen.pzoprotocol.states

/**
 * Exposes the map id string carried by a switch-map reply.
 */
interface SwitchMapResponse {
    val idMap : String
}
