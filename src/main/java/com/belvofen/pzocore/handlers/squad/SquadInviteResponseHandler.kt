/*
 * Records an incoming squad invite in the shared game state, storing the inviter's name and player
 * id before raising the pending flag.
 */
package com.belvofen.pzocore.handlers.squad

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.squad.SquadInviteResponseBin

class SquadInviteResponseHandler(private val gameState: GameState) : ResponseHandler {
    override fun process(response: BincoInterface) {
        if (response !is SquadInviteResponseBin) return
        gameState.squadInviteFromName = response.inviterName
        gameState.squadInviteFromPlayerId = response.inviterPlayerId
        // Set last so the flag is raised only after both inviter fields hold the new values.
        gameState.squadInvitePending = true
    }
}
