/*
 * Models an impulse anomaly with IDLE and Explode states whose position is stored in the shared
 * fields map. sync merges the incoming coordinates into that map, builds a state from the
 * resulting position and passes it to setState; onUpdatedState repositions the object, swaps the
 * idle and explode views and plays the impulse sound on Explode. act runs a one-time view warm-up
 * on its first frame and accumulates stateTime.
 */
package com.belvofen.pzocore.mapobjects.anomalies

import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.game.HasState
import com.belvofen.pzocore.utils.Sounds
import com.belvofen.pzoresources.PzoObject

class Impuls(
    override val id: Int,
    val fields: HashMap<Int, Any>,
    obj: PzoObject
) : MapObject(serverType = obj),
    HasState<Impuls.State> {

    override var beforeState: State = State.IDLE(x, y)
    override var currentState: State = State.IDLE(x, y)

    private var warmedUp: Boolean = false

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

    /**
     * Seconds accumulated by act, reset to 0 on each Explode.
     */
    var stateTime = 0f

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
    }

    override fun act(delta: Float) {
        // Cycles the view states once, ending in idle.
        if (!warmedUp) {
            warmedUp = true
            setViewsState("root.explode", true)
            setViewsState("root.explode", false)
            setViewsState("root.idle", true)
        }
        this.stateTime += delta
        super.act(delta)
    }

    override fun onUpdatedState(beforeState: State, newState: State) {
        when (newState) {
            is State.IDLE -> {
                x = newState.x
                y = newState.y
                setViewsState("root.explode", false)
                setViewsState("root.idle", true)

            }
            is State.Explode -> {
                stateTime = 0f
                x = newState.x
                y = newState.y
                setViewsState("root.idle", false)
                setViewsState("root.explode", false)
                setViewsState("root.explode", true)
                Sounds.playImpulse1(1f)
            }
        }
    }

    override fun sync(fields: Map<Int, Any>) {
        val st = fields[FIELD_STATE] as? String ?: return
        // Coordinates are merged: only keys present in the incoming map overwrite this.fields, so
        // an update holding {1: "Explode", 2: 10} moves x to 10f and keeps the old y. A value that
        // is present but not a Number makes the cast throw.
        fields[FIELD_X]?.let { this.fields[FIELD_X] = (it as Number).toFloat() }
        fields[FIELD_Y]?.let { this.fields[FIELD_Y] = (it as Number).toFloat() }
        val nx = x
        val ny = y
        when (st) {
            "IDLE"    -> setState(State.IDLE(nx, ny))
            "Explode" -> setState(State.Explode(nx, ny))
        }
    }

    companion object {
        const val TYPE = "Impulse"
        private const val FIELD_STATE = 1
        private const val FIELD_X = 2
        private const val FIELD_Y = 3
    }
}
