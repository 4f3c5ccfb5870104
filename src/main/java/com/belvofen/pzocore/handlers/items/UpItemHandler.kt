package com.belvofen.pzocore.handlers.items

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.items.UpItemResponseBin

class UpItemHandler(
    val gameState: GameState
) : ResponseHandler {

    /**
     * Recognises the response type only; no game state is changed here.
     */
    override fun process(response: BincoInterface) {
        if (response !is UpItemResponseBin) return
    }
}
