/*
 * Models a three-stage electric anomaly (idle, pre-explode and explode) with coordinates kept in
 * the fields map. sync first merges any incoming coordinates into fields, then maps the state
 * string to a State for setState. onUpdatedState stores the coordinates, plays the sound on
 * PreExplode, and leaves only the matching root view active. The one-time view warm-up waits for
 * the first act call instead of running at construction.
 */
package com.belvofen.pzocore.mapobjects.anomalies

import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.game.HasState
import com.belvofen.pzocore.utils.Rand
import com.belvofen.pzocore.utils.Sounds
import com.belvofen.pzoresources.PzoObject

class Electra2(override val id: Int, val fields: HashMap<Int, Any>, obj: PzoObject) : MapObject(obj),
    HasState<Electra2.State> {
    sealed class State {
        class IDLE(val x: Float, val y: Float) : State()
        class PreExplode(val x: Float, val y: Float) : State()
        class Explode(val x: Float, val y: Float) : State()
    }

    private var warmedUp = false

    companion object {
        private const val FIELD_STATE = 1

        private const val FIELD_X = 2
        private const val FIELD_Y = 3
        const val TYPE = "Electra2"
    }

    /**
     * Both states are built from the constructor's fields, so FIELD_X and FIELD_Y must already
     * hold Numbers, or !! throws.
     */
    override var beforeState: State = State.IDLE(x, y)
    override var currentState: State = State.IDLE(x, y)

    private var rotate = Rand.getIntRnd(0, 355).toFloat()

    override var x: Float
        get() = (fields[FIELD_X]!! as Number).toFloat()
        set(new) {
            fields[FIELD_X] = new
        }
    override var y: Float
        get() = (fields[FIELD_Y]!! as Number).toFloat()
        set(new) {
            fields[FIELD_Y] = new
        }

    override fun act(delta: Float) {
        // On the first frame, each view is switched on and off, pre-explode then explode, ending
        // with only root.idle active. Later frames go straight to super.act.
        if (!warmedUp) {
            warmedUp = true
            setViewsState("root.preexplode", active = true)
            setViewsState("root.preexplode", active = false)
            setViewsState("root.explode", active = true)
            setViewsState("root.explode", active = false)
            setViewsState("root.idle", active = true)
        }
        super.act(delta)
    }


    init {
        setState(currentState)
    }

    override fun sync(fields: Map<Int, Any>) {
        // Only the state string is required. If it is missing, the method returns before any
        // coordinate is touched.
        val state = fields[FIELD_STATE] as? String ?: return
        // Coordinates are optional and merged: incoming {1: "PreExplode", 2: 10} sets x to 10f and
        // keeps the stored y. A value that is present must be a Number.
        fields[FIELD_X]?.let {
            this.fields[FIELD_X] = (it as Number).toFloat()
        }
        fields[FIELD_Y]?.let {
            this.fields[FIELD_Y] = (it as Number).toFloat()
        }
        val x = this.x
        val y = this.y
        // An unknown state string leaves the merged coordinates in fields but sets no new state.
        when (state) {
            "IDLE" -> {
                setState(State.IDLE(x, y))
            }

            "Explode" -> {
                setState(State.Explode(x, y))
            }

            "PreExplode" -> {
                setState(State.PreExplode(x, y))
            }
        }
    }


    override fun onUpdatedState(beforeState: State, newState: State) {
        when (newState) {
            is State.IDLE -> {
                x = newState.x
                y = newState.y
                setViewsState("root.preexplode", active = false)
                setViewsState("root.explode", active = false)
                setViewsState("root.idle", active = true)
            }

            is State.PreExplode -> {
                x = newState.x
                y = newState.y
                // The sound plays only on entering PreExplode; Explode is silent.
                Sounds.playElectra()
                setViewsState("root.idle", active = false)
                setViewsState("root.explode", active = false)
                // Each non-idle state switches its own view off before on, so repeating the same
                // state toggles the view again.
                setViewsState("root.preexplode", active = false)
                setViewsState("root.preexplode", active = true)
            }

            is State.Explode -> {
                x = newState.x
                y = newState.y
                setViewsState("root.idle", active = false)
                setViewsState("root.preexplode", active = false)
                setViewsState("root.explode", active = false)
                setViewsState("root.explode", active = true)
            }
        }
    }


}
