/*
 * Exposes a map object's position stored in a shared integer-keyed field map, reading slots 2 and
 * 3 as any Number and writing Floats back, and selects the root view on construction.
 */
package com.belvofen.pzocore.mapobjects

import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzoresources.PzoObject

class FireKostr(
    override val id: Int,
    val fields: HashMap<Int, Any>,
    obj: PzoObject
) : MapObject(obj) {
    companion object {
        const val TYPE = "FireKostr"
        private const val FIELD_STATE = 1
        private const val FIELD_X = 2
        private const val FIELD_Y = 3
    }
    override var x: Float
        get() = (fields[FIELD_X] as Number).toFloat()
        set(value) { fields[FIELD_X] = value }
    override var y: Float
        get() = (fields[FIELD_Y] as Number).toFloat()
        set(value) { fields[FIELD_Y] = value }
    init {
        setViewsState("root", true)
    }
}
