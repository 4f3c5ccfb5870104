/*
 * Models a sticky anomaly with idle and explode states that changes only on sync, since it has no
 * per-frame logic. sync builds a State from an incoming map and passes it to setState.
 * onUpdatedState then writes the state's coordinates into fields through the x and y setters and
 * switches on the matching view.
 */
package com.belvofen.pzocore.mapobjects.anomalies

import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.game.HasState
import com.belvofen.pzoresources.PzoObject

class Lipuchka(
    override val id: Int, val fields: HashMap<Int, Any>, obj: PzoObject
) : MapObject(obj), HasState<Lipuchka.State> {
    companion object {
        const val TYPE = "Lipuchka"

        private const val FIELD_STATE = 1
        private const val FIELD_X = 2
        private const val FIELD_Y = 3
    }

    sealed class State {
        class IDLE(val x: Float, val y: Float) : State()
        class Explode(val x: Float, val y: Float) : State()
    }

    override var beforeState: State = State.IDLE(x, y)
    override var currentState: State = State.IDLE(x, y)

    override var x: Float
        get() = (fields[FIELD_X] as Number).toFloat()
        set(value) {
            fields[FIELD_X] = value
        }
    override var y: Float
        get() = (fields[FIELD_Y] as Number).toFloat()
        set(value) {
            fields[FIELD_Y] = value
        }

    override fun onUpdatedState(beforeState: State, newState: State) {
        when (newState) {
            is State.IDLE -> {
                x = newState.x
                y = newState.y
                // Only switches the named view on; no other view is switched off here.
                setViewsState("root.idle", true)
            }

            is State.Explode -> {
                x = newState.x
                y = newState.y
                setViewsState("root.explode", true)
            }
        }
    }

    override fun sync(fields: Map<Int, Any>) {
        val state = fields[FIELD_STATE] as? String ?: return
        // Once a string state is present, X and Y must both be numeric; a missing value makes the
        // cast throw instead of keeping the old position.
        val x = (fields[FIELD_X] as Number).toFloat()
        val y = (fields[FIELD_Y] as Number).toFloat()
        when (state) {
            "IDLE" -> setState(State.IDLE(x, y))
            "Explode" -> setState(State.Explode(x, y))
        }
    }
}
