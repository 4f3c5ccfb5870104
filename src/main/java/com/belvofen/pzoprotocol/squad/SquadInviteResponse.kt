/*
 * Describes an incoming squad invite by the inviter's name and player id.
 */
package com.belvofen.pzoprotocol.squad

interface SquadInviteResponse {
    val inviterName : String
    val inviterPlayerId : Int
}
