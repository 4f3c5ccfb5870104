/*
 * Models a fire anomaly with only IDLE and Explode states, its position stored in the shared
 * fields map. sync checks the incoming state and coordinates and hands a state value to setState;
 * onUpdatedState moves the object there, starts or stops the fire sound and swaps the idle and
 * explode views. A one-time view warm-up is called from init and again from onUpdatedState.
 */
package com.belvofen.pzocore.mapobjects.anomalies

import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.game.HasState
import com.belvofen.pzocore.utils.Sounds
import com.belvofen.pzoresources.PzoObject

class Fire1(
    override val id: Int,
    val fields: HashMap<Int, Any>,
    obj: PzoObject
) : MapObject(serverType = obj),
    HasState<Fire1.State> {

    override var beforeState: State = State.IDLE(x, y)
    override var currentState: State = State.IDLE(x, y)

    /**
     * Set by warmUpViews so that its view cycle runs at most once per instance, whichever caller
     * reaches it first.
     */
    private var warmedUp: Boolean = false

    sealed class State {
        class IDLE(
            val x: Float,
            val y: Float
        ) : State()

        class Explode(
            val x: Float,
            val y: Float
        ) : State()
    }

    init {
        setState(currentState)
        warmUpViews()
    }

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

    // Cycles the view states once, ending in idle.
    private fun warmUpViews() {
        if (warmedUp) return
        warmedUp = true
        setViewsState("root.explode", true)
        setViewsState("root.explode", false)
        setViewsState("root.idle", true)
    }

    override fun onUpdatedState(beforeState: State, newState: State) {
        warmUpViews()
        when (newState) {
            is State.IDLE -> {
                x = newState.x
                y = newState.y
                Sounds.stopAnoFire()
                setViewsState("root.explode", false)
                setViewsState("root.idle", true)
            }
            is State.Explode -> {
                x = newState.x
                y = newState.y
                Sounds.playAnoFire(0.85f)
                setViewsState("root.idle", false)
                setViewsState("root.explode", false)
                // Clearing explode before setting it again means the view always gets a
                // false-then-true change, even when explode was already on.
                setViewsState("root.explode", true)
            }
        }
    }

    override fun sync(fields: Map<Int, Any>) {
        // A missing or wrongly typed state, x or y entry drops the whole update, and a state
        // string other than the two handled ones is also ignored.
        val st = fields[FIELD_STATE] as? String ?: return
        val nx = (fields[FIELD_X] as? Number)?.toFloat() ?: return
        val ny = (fields[FIELD_Y] as? Number)?.toFloat() ?: return
        when (st) {
            "IDLE"    -> setState(State.IDLE(nx, ny))
            "Explode" -> setState(State.Explode(nx, ny))
        }
    }

    companion object {
        const val TYPE = "Fire1"
        private const val FIELD_STATE = 1
        private const val FIELD_X = 2
        private const val FIELD_Y = 3
    }
}
