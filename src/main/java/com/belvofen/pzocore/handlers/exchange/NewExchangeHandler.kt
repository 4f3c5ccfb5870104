/*
 * Creates a fresh Exchange unless the current one already has the response's id, then records the
 * exchange id and the other player's name. It marks a request as pending only when this client did
 * not start the exchange.
 */
package com.belvofen.pzocore.handlers.exchange

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.entities.Exchange
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.exchange.NewExchangeResponseBin

class NewExchangeHandler(
    private val gameState: GameState
) : ResponseHandler {
    override fun process(response: BincoInterface) {
        val msg = response as? NewExchangeResponseBin ?: return
        val exId = msg.exchangeId
        val name = msg.playerName
        val current = gameState.exchange
        if (current == null || current.id != exId) {
            gameState.exchange = Exchange(
                exId,
                0,
                arrayListOf(),
                false,
                0,
                arrayListOf(),
                false
            )
        }
        // A stored request id of -1 counts as this client being the initiator. It must be read
        // before the next line overwrites it with the new id.
        val amInitiator = gameState.exchangeRequestId == -1
        gameState.exchangeRequestId = exId
        gameState.exchangeRequestPlayerName = name
        if (!amInitiator) {
            gameState.exchangeRequestPending = true
        }
    }
}
