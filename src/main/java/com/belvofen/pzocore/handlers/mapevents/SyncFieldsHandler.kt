/*
 * Queues field updates for a map object instead of applying them at once. Each response becomes a
 * GameState.Sync entry that holds the object id, nonce and fields.
 */
package com.belvofen.pzocore.handlers.mapevents

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzocore.utils.toMap
import com.belvofen.pzoprotocol.states.SyncFieldsResponseBin

class SyncFieldsHandler(val gameState: GameState) : ResponseHandler {
    override fun process(response: BincoInterface) {
        if (response !is SyncFieldsResponseBin) return

        // This only appends to the queue; the fields change later, when the queue is read.
        gameState.syncMapObjectsQueue.add(GameState.Sync(
            id = response.id,
            nonce = response.nonce,
            fields = response.fields.toMap()
        ))
    }
}
