package com.belvofen.pzoprotocol.states

/**
 * Read-only teleport-state reply: object id, time, flag and two floats.
 */
interface TeleportStateResponse {

    val mapObjectId : Int
    val mTime : Float
    val t : Boolean
    val kx : Float
    val ky : Float
}
