/*
 * Runs as a no-argument function: it reads every object under the given path, drops all but
 * server-side ones, and hands the rest to the shared game state before signalling.
 */
package com.belvofen.pzocore.game

import com.belvofen.pzocore.importers.ResourceLoader
import com.belvofen.pzoresources.PzoObject

/**
 * Загрузка динамических объектов серверной стороны.
 * Кладёт результат в [GameState.dynamicObjects], переводит [GameState.dynamicObjectsLoaded]
 * в true и вызывает [onLoad].
 */
internal class LoadDynamicObjectsAction(
    private val mapObjectsPath: String,
    private val gameState: GameState,
    private val onLoad: () -> Unit
) : () -> Unit {
    override fun invoke() {
        val loaded = ResourceLoader.loadPath(mapObjectsPath).filter {
            it.side is PzoObject.Side.Server
        }
        // associateBy keeps the last object for a duplicate name, and the new HashMap replaces the
        // whole previous map.
        gameState.dynamicObjects = HashMap(loaded.associateBy { it.name })
        gameState.dynamicObjectsLoaded = true
        println("CLIENT: loadDynamicObjects path=$mapObjectsPath loaded=${gameState.dynamicObjects.size} has_unknown_art_signal=${gameState.dynamicObjects.containsKey("unknown_art_signal")}")
        if (!gameState.dynamicObjects.containsKey("unknown_art_signal")) {
            println("CLIENT: loadDynamicObjects keys(sample)=${gameState.dynamicObjects.keys.take(30)}")
        }
        // This runs only after the map and the flag are set, so the callback sees the loaded data.
        onLoad()
    }
}
