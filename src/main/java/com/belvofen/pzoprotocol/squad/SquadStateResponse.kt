/*
 * Describes a squad's state as a leader id plus the ids of its members.
 */
package com.belvofen.pzoprotocol.squad

interface SquadStateResponse {
    val leaderId : Int
    val memberIds : List<Int>
}
