/*
 * Wraps an integer-keyed field map for a map object that has no resource object. Position is read
 * live from the map. Grade and owner are parsed once at construction and kept in properties. Sync
 * then copies only the keys an update contains and refreshes each cached value when its key
 * arrives.
 */
package com.belvofen.pzocore.mapobjects

import com.belvofen.pzocore.entities.MapObject

/**
 * Сигнал артефакта на карте.
 *
 * Поля:
 *   1 = state
 *   2 = x (Float)
 *   3 = y (Float)
 *   4 = artType
 *   5 = grade (Int)
 *   6 = ownerPlayerId (Int); отрицательное значение — владельца нет
 */
class ArtifactSignal(
    override val id: Int,
    private val fields: HashMap<Int, Any>,
) : MapObject(null) {

    /**
     * Read on every access, so a missing or non-numeric x key throws here rather than at
     * construction.
     */
    override var x: Float
        get()      = (fields[FIELD_X] as Number).toFloat()
        set(value) { fields[FIELD_X] = value }

    override var y: Float
        get()      = (fields[FIELD_Y] as Number).toFloat()
        set(value) { fields[FIELD_Y] = value }

    /** Уровень артефакта; 1, если поле отсутствует. */
    var grade: Int = parseGrade(fields)
        private set

    /** Id игрока-владельца; null, если поле отсутствует или отрицательное. */
    var ownerPlayerId: Int? = parseOwner(fields)
        private set

    /**
     * Absent keys keep their old values, so a partial update never clears a field, and the state
     * key is never copied. Grade is cast directly here, so a non-numeric grade throws.
     */
    override fun sync(fields: Map<Int, Any>) {
        fields[FIELD_X]?.let { this.fields[FIELD_X] = it }
        fields[FIELD_Y]?.let { this.fields[FIELD_Y] = it }
        fields[FIELD_ART_TYPE]?.let { this.fields[FIELD_ART_TYPE] = it }
        fields[FIELD_GRADE]?.let  { this.fields[FIELD_GRADE]  = it; grade = (it as Number).toInt() }
        // Owner is reparsed from the stored map: an incoming -1 becomes null, and 7 stays 7.
        fields[FIELD_OWNER]?.let  { this.fields[FIELD_OWNER]  = it; ownerPlayerId = parseOwner(this.fields) }
    }

    companion object {
        const val TYPE = "ArtifactSignal"

        private const val FIELD_STATE    = 1
        private const val FIELD_X        = 2
        private const val FIELD_Y        = 3
        private const val FIELD_ART_TYPE = 4
        private const val FIELD_GRADE    = 5
        private const val FIELD_OWNER    = 6

        private fun parseGrade(fields: Map<Int, Any>): Int =
            (fields[FIELD_GRADE] as? Number)?.toInt() ?: 1

        private fun parseOwner(fields: Map<Int, Any>): Int? {
            val raw = (fields[FIELD_OWNER] as? Number)?.toInt() ?: return null
            return if (raw < 0) null else raw
        }
    }
}
