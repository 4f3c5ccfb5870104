/*
 * Stores a player info response in the game state and records its player id as the viewed one;
 * other message types are dropped silently.
 */
package com.belvofen.pzocore.handlers

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzoprotocol.GetPlayerInfoResponseBin

class GetPlayerInfoResponseHandler(private val gameState: GameState) : ResponseHandler {
    override fun process(response: BincoInterface)  {
        val r = response as? GetPlayerInfoResponseBin ?: return
        gameState.viewedPlayerInfo = r
        gameState.viewedPlayerId = r.playerId
    }
}
