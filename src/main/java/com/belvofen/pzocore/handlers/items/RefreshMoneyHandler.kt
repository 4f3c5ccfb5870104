/*
 * Sets the hero's money to the amount reported by the server.
 */
package com.belvofen.pzocore.handlers.items

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.items.RefreshMoneyResponseBin

class RefreshMoneyHandler(
    val gameState: GameState
) : ResponseHandler {

    override fun process(response: BincoInterface) {
        if (response !is RefreshMoneyResponseBin) return
        val hero = gameState.hero ?: return
        
        // The amount is absolute, not a delta, so repeated responses give the same result.
        hero.money = response.money
    }
}
