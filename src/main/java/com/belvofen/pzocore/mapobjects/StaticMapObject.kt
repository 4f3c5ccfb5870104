package com.belvofen.pzocore.mapobjects

import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzoresources.PzoObject

/**
 * A wall or prop from the map's object list; it stands where the map puts it and shows its root
 * state.
 */
class StaticMapObject(
    override val id: Int,
    x: Number,
    y: Number,
    obj: PzoObject
) : MapObject(obj) {
    override var x: Float = x.toFloat()
    override var y: Float = y.toFloat()

    init {
        setViewsState("root", true)
    }
}
