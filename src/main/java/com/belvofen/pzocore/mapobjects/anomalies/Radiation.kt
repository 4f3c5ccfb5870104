/*
 * Holds a map object whose position and radius come from a shared field map that sync updates. The
 * x and y accessors read and write that map directly, so each sync can move the object.
 */
package com.belvofen.pzocore.mapobjects.anomalies

import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzoresources.PzoObject

class Radiation(override val id: Int, val fields: HashMap<Int, Any>, obj: PzoObject) : MapObject(obj) {
    companion object {
        const val TYPE = "Radiation"

        private const val FIELD_STATE = 1
        private const val FIELD_X = 2
        private const val FIELD_Y = 3
        private const val FIELD_RADIUS = 4
    }

    override var x: Float
        get() = (fields[FIELD_X] as Number).toFloat()
        set(value) { fields[FIELD_X] = value }
    override var y: Float
        get() = (fields[FIELD_Y] as Number).toFloat()
        set(value) { fields[FIELD_Y] = value }
    /**
     * Read only once at construction, falling back to 150 when the field is absent or not a
     * number, so a later sync does not change it.
     */
    public val radius = (fields[FIELD_RADIUS] as? Number)?.toInt() ?: 150

    override fun sync(incoming: Map<Int, Any>) {
        // Incoming entries overwrite matching keys, and keys missing from incoming keep their old
        // values.
        fields.putAll(incoming)
    }
}
