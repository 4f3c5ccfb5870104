/*
 * Passes the server's time value to the world state.
 */
package com.belvofen.pzocore.handlers.mapevents

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.TimeResponseBin

class TimeHandler(val gameState: GameState) : ResponseHandler {
    override fun process(response: BincoInterface) {
        if (response !is TimeResponseBin) return
        // If worldstate is still null, the time from this response is dropped and not kept for
        // later.
        gameState.worldstate?.setTime(response.time)
    }
}
