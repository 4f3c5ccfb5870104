/*
 * Implements ResponseHandler for ErrorResponseBin. Any other type returns at the type check, and
 * nothing in game state is changed.
 */
package com.belvofen.pzocore.handlers.messages

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.ErrorResponseBin

class ErrorHandler(val gameState: GameState) : ResponseHandler {
    override fun process(response: BincoInterface) {
        if (response !is ErrorResponseBin) return
    }
}
