/*
 * Stores a squad error text in GameState.pendingHudMessage, replacing any earlier pending text;
 * unlike the postal and reward handlers, it writes directly without posting to the render thread.
 */
package com.belvofen.pzocore.handlers.squad

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.squad.SquadErrorResponseBin

class SquadErrorResponseHandler(private val gameState: GameState) : ResponseHandler {
    override fun process(response: BincoInterface) {
        if (response !is SquadErrorResponseBin) return
        gameState.pendingHudMessage = response.message
    }
}
