/*
 * Handles a server notice that an object left the map, by passing its id to the remote object
 * processor for removal.
 */
package com.belvofen.pzocore.handlers.mapevents

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.states.RemoveObjectFromMapResponseBin

class RemoveObjectFromMapHandler(val gameState: GameState) : ResponseHandler {
    override fun process(response: BincoInterface) {
        if (response !is RemoveObjectFromMapResponseBin) return
        val id = response.id
        // The hero's own player id is never removed this way.
        if (gameState.hero?.playerId == id) return
        // If the object is the world stash that is open now, the stash is closed before the object
        // goes away.
        if (gameState.currentWorldStashId == id) {
            gameState.closeCurrentWorldStash()
        }
        gameState.remoteObjectProcessor.queueRemove(id)
    }
}
