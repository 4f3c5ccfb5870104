/*
 * Replaces the other party's offered money, items and bin items in the current exchange with those
 * from the response, then flags the exchange UI for redraw.
 */
package com.belvofen.pzocore.handlers.exchange

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.exchange.ExchangeItemsUpdateResponseBin

class ExchangeItemsUpdateHandler(
    val gameState: GameState
) : ResponseHandler {
    override fun process(response: BincoInterface) {
        val msg = response as? ExchangeItemsUpdateResponseBin ?: return
        // An update that arrives with no open exchange is ignored.
        val ex = gameState.exchange ?: return
        ex.hisProposedMoney = msg.money
        ex.hisProposedItems.clear()
        ex.hisProposedItems.addAll(msg.itemsList)
        ex.hisProposedBinItems.clear()
        ex.hisProposedBinItems.addAll(msg.itemsBinList)
        // A changed offer resets both submitted flags, so each side must confirm again.
        ex.hisSubmited = false
        ex.youSubmited = false
        gameState.exchangeUiDirty = true
    }
}
