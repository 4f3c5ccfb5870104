/*
 * Represents a takeable map object at a fixed scale whose position lives only in the shared
 * integer-keyed field map. Its single IDLE state writes coordinates back into that map on update,
 * and construction picks one of two views from the id.
 */
package com.belvofen.pzocore.mapobjects

import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.game.HasState
import com.belvofen.pzoresources.PzoObject

class SpawnerLootBox(
    override val id: Int,
    val fields: HashMap<Int, Any>,
    obj: PzoObject
) : MapObject(obj), HasState<SpawnerLootBox.State> {
    companion object {
        const val TYPE = "SpawnerLootBox"
        /**
         * Fixed for every instance, unlike Korobka's item-dependent scale.
         */
        private const val BOX_SCALE = 1.35f
        private const val FIELD_STATE = 1
        private const val FIELD_X = 2
        private const val FIELD_Y = 3
    }

    override var beforeState: State
    override var currentState: State

    sealed class State {
        class IDLE(val x: Float, val y: Float) : State()
    }
    override var x: Float
        get() = (fields[FIELD_X] as Number).toFloat()
        set(value) { fields[FIELD_X] = value }
    override var y: Float
        get() = (fields[FIELD_Y] as Number).toFloat()
        set(value) { fields[FIELD_Y] = value }
    override val scale: Float
        get() = BOX_SCALE
    override val isTakeTarget: Boolean
        get() = true
    /**
     * Copying the IDLE coordinates through the x and y setters is how a state change moves the
     * box.
     */
    override fun onUpdatedState(beforeState: State, newState: State) {
        when (newState) {
            is State.IDLE -> {
                x = newState.x
                y = newState.y
            }
        }
    }
    init {
        currentState = State.IDLE(x, y)
        beforeState = State.IDLE(x, y)
        // The box view alternates between two variants by id parity
        val view = when (((id and 1) == 0)) {
            true -> "root.alt"
            false -> "root"
        }
        setViewsState(view, true)
    }
}
