/*
 * Acknowledges that an exchange request was accepted by moving from waiting on the request to
 * waiting for the exchange to open.
 */
package com.belvofen.pzocore.handlers.exchange

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.exchange.SubmitExchangeRequestResponseBin

class SubmitExchangeRequestHandler(
    val gameState: GameState,
) : ResponseHandler {

    override fun process(response: BincoInterface) {
        if (response !is SubmitExchangeRequestResponseBin) return
        // These flags are both reset to false later by the exchange completion handler.
        gameState.exchangeRequestPending = false
        gameState.exchangeOpenPending = true
    }
}
