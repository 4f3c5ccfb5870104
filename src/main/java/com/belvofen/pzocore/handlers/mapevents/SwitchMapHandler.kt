/*
 * Moves the client to another map by storing the new map id, dropping all state tied to the old
 * map, and then loading the new map's file.
 */
package com.belvofen.pzocore.handlers.mapevents

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.states.SwitchMapResponseBin

class SwitchMapHandler(val gameState: GameState) : ResponseHandler {
    override fun process(response: BincoInterface) {
        if (response !is SwitchMapResponseBin) return
        gameState.currentMapId = response.idMap
        // The old map's objects, distance tracking and open stash are released before loading, so
        // nothing from the previous map survives.
        gameState.remoteObjectProcessor.clear()
        gameState.objectDistanceProcessor.release()
        gameState.closeCurrentWorldStash()
        // The path is built from the id, so idMap 7 gives "maps/island/tilemap-cropped/7.pzomap".
        // The tile map is loaded only in the callback that runs after the map load.
        gameState.loadMap("maps/island/tilemap-cropped/${response.idMap}.pzomap") {
            gameState.loadTileMap { }
        }
    }
}
