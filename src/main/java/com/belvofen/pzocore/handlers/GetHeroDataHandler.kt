/*
 * Handles a hero data response by passing it to the game state; messages of any other type are
 * ignored.
 */
package com.belvofen.pzocore.handlers

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzoprotocol.GetHeroDataResponseBin

class GetHeroDataHandler(private val gameState: GameState) : ResponseHandler {
    override fun process(message: BincoInterface) {
        val resp = message as? GetHeroDataResponseBin ?: return
        gameState.applyHeroData(resp)
    }
}
