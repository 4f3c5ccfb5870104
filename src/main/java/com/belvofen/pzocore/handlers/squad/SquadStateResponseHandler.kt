/*
 * Replaces the shared squad roster with the server's snapshot, storing the leader id and the
 * member ids converted to Int.
 */
package com.belvofen.pzocore.handlers.squad

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.squad.SquadStateResponseBin

class SquadStateResponseHandler(private val gameState: GameState) : ResponseHandler {
    override fun process(response: BincoInterface) {
        if (response !is SquadStateResponseBin) return
        gameState.squadLeaderId = response.leaderId
        // Cleared before refilling so members missing from the new snapshot do not remain; an
        // empty list leaves no members.
        gameState.squadMemberIds.clear()
        response.memberIds.forEach { gameState.squadMemberIds.add(it.toInt()) }
    }
}
