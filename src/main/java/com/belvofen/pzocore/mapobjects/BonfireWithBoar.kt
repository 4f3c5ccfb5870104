/*
 * Enables its root view at construction. It reads position on every access from the integer-keyed
 * field map, casting the stored numbers to float, so missing x or y keys throw.
 */
package com.belvofen.pzocore.mapobjects

import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzoresources.PzoObject

class BonfireWithBoar(
    override val id: Int,
    val fields: HashMap<Int, Any>,
    obj: PzoObject
) : MapObject(obj) {

    init {
        setViewsState("root", true)
    }

    override var x: Float
        get() = (fields[FIELD_X] as Number).toFloat()
        set(value) { fields[FIELD_X] = value }
    override var y: Float
        get() = (fields[FIELD_Y] as Number).toFloat()
        set(value) { fields[FIELD_Y] = value }

    companion object {
        const val TYPE = "BonfireWithBoar"

        private const val FIELD_STATE = 1
        private const val FIELD_X     = 2
        private const val FIELD_Y     = 3
    }
}
