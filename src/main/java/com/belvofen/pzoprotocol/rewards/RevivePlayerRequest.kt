/*
 * Names the player to revive through targetPlayerId and has no encoding of its own.
 */
package com.belvofen.pzoprotocol.rewards

interface RevivePlayerRequest {
    val targetPlayerId: Int
}
