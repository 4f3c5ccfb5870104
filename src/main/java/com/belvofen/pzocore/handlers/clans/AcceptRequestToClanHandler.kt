/*
 * Takes a response and returns at once unless it is an AcceptRequestToClanResponseBin; a matching
 * response leaves GameState unchanged.
 */
package com.belvofen.pzocore.handlers.clans

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.clans.AcceptRequestToClanResponseBin

class AcceptRequestToClanHandler(
    val gameState: GameState
) : ResponseHandler {
    override fun process(response: BincoInterface) {
        if (response !is AcceptRequestToClanResponseBin) return
    }
}
