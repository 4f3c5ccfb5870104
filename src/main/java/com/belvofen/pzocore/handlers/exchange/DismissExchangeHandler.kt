/*
 * On a dismiss response, removes the current exchange and clears both pending flags. Afterwards
 * GameState holds no exchange and neither a request nor an open is marked pending.
 */
package com.belvofen.pzocore.handlers.exchange

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.exchange.DismissExchangeResponseBin

class DismissExchangeHandler(
    val gameState: GameState
) : ResponseHandler {
    override fun process(response: BincoInterface) {
        if (response !is DismissExchangeResponseBin) return
        gameState.exchange = null
        gameState.exchangeRequestPending = false
        gameState.exchangeOpenPending = false
    }
}
