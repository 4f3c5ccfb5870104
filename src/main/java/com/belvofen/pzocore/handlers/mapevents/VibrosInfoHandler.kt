/*
 * Implements ResponseHandler for VibrosInfoResponseBin. Any other type returns at the type check,
 * and the matching type leaves game state unchanged.
 */
package com.belvofen.pzocore.handlers.mapevents

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.events.VibrosInfoResponseBin

/**
 * Обрабатывает VibrosInfoResponse; ответ пока игнорируется.
 */
class VibrosInfoHandler(val gameState: GameState) : ResponseHandler {
    override fun process(response: BincoInterface) {
        if (response !is VibrosInfoResponseBin) return
    }
}
