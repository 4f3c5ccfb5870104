/*
 * Clears the other party's submitted flag in the current exchange and flags the exchange UI for
 * redraw. It does nothing when no exchange is open.
 */
package com.belvofen.pzocore.handlers.exchange

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.exchange.ExchangeUnreadyResponseBin

class ExchangeUnreadyHandler(
    val gameState: GameState
) : ResponseHandler {
    override fun process(response: BincoInterface) {
        if (response !is ExchangeUnreadyResponseBin) return
        val ex = gameState.exchange ?: return
        ex.hisSubmited = false
        gameState.exchangeUiDirty = true
    }
}
