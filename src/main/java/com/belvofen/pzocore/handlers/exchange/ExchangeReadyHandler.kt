/*
 * Marks the other party as submitted in the current exchange and flags the exchange UI for redraw.
 * It does nothing when no exchange is open.
 */
package com.belvofen.pzocore.handlers.exchange

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.exchange.ExchangeReadyResponseBin

class ExchangeReadyHandler(
    val gameState: GameState
) : ResponseHandler {
    override fun process(response: BincoInterface) {
        if (response !is ExchangeReadyResponseBin) return
        val ex = gameState.exchange ?: return
        ex.hisSubmited = true
        gameState.exchangeUiDirty = true
    }
}
