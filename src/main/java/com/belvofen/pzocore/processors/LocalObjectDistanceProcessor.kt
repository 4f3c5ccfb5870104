/*
 * Watches rectangular zones attached to map objects and reports when other, non-static objects
 * enter or leave them. Listeners are registered per owning object with addListener. Each process
 * call tests every object in remoteMapObjects against every zone of every owner. It fires onInside
 * or onOutside only on a change, which is tracked in each listener's inside set. Objects that
 * disappear from remoteMapObjects are treated as having left, and release drops all registrations.
 */
package com.belvofen.pzocore.processors

import com.badlogic.gdx.math.Rectangle
import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.mapobjects.StaticMapObject

class LocalObjectDistanceProcessor(
    private val remoteMapObjects: Map<Int, MapObject>
) {

    /**
     * Equality of this data class covers only the rectangle and the two callbacks, so the inside
     * set below never affects the duplicate check in addListener.
     */
    data class Listener(
        val rectangle: Rectangle,
        val onInside: () -> Unit,
        val onOutside: () -> Unit,
    ) {
        val inside = HashSet<MapObject>()
    }

    private val rectRules = HashMap<MapObject, ArrayList<Listener>>()


    fun addListener(mapObject: MapObject, listener: Listener) {
        if (rectRules.containsKey(mapObject).not()) {
            rectRules[mapObject] = arrayListOf()
        }

        val rules = rectRules[mapObject]!!

        if (rules.contains(listener).not()) {
            rules.add(listener)
        }
    }

    fun release() {
        rectRules.keys.forEach { rectRules[it]?.clear() }
        rectRules.clear()
    }

    fun process() {
        rectRules.keys.forEach { mapObjectFrom ->
            remoteMapObjects.values.forEach { mapObjectTo ->

                if (mapObjectFrom == mapObjectTo) return@forEach

                if (mapObjectTo is StaticMapObject) return@forEach

                rectRules[mapObjectFrom]?.forEach { rectRule ->
                    val left = mapObjectFrom.x + rectRule.rectangle.x
                    val bottom = mapObjectFrom.y + rectRule.rectangle.y

                    val inside = left < mapObjectTo.x
                            && (left + rectRule.rectangle.width) > mapObjectTo.x
                            && bottom < mapObjectTo.y
                            && (bottom + rectRule.rectangle.height) > mapObjectTo.y

                    if (inside) {
                        rectRule.apply {
                            if (this.inside.contains(mapObjectTo).not()) {
                                this.inside.add(mapObjectTo)
                                this.onInside()
                            }
                        }
                    } else {
                        rectRule.apply {
                            if (this.inside.contains(mapObjectTo)) {
                                this.inside.remove(mapObjectTo)
                                this.onOutside()
                            }
                        }
                    }
                }
            }

            // Objects no longer on the map have left every zone.
            rectRules[mapObjectFrom]?.forEach { rectRule ->
                rectRule.inside.filter { remoteMapObjects.containsValue(it).not() }.forEach { gone ->
                    rectRule.inside.remove(gone)
                    rectRule.onOutside()
                }
            }
        }
    }
}
