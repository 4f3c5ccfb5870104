/*
 * Keeps a map object's position in a shared field map and moves it between an idle and an
 * exploding state. sync reads a state name and coordinates from incoming fields and hands a
 * matching State to setState. onUpdatedState then writes those coordinates back into fields, stops
 * or plays a sound and switches the idle and explode views. The constructor needs fields to
 * already hold numeric X and Y, because the x and y getters cast without a null check.
 */
package com.belvofen.pzocore.mapobjects.anomalies

import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.game.HasState
import com.belvofen.pzocore.utils.Sounds
import com.belvofen.pzoresources.PzoObject

class Luzha1(override val id: Int, val fields: HashMap<Int, Any>, obj: PzoObject) : MapObject(obj), HasState<Luzha1.State> {
    companion object {
        const val TYPE = "Luzha1"

        private const val FIELD_STATE = 1
        private const val FIELD_X = 2
        private const val FIELD_Y = 3
    }

    sealed class State {
        class IDLE(val x: Float, val y: Float) : State()
        class Explode(val x: Float, val y: Float) : State()
    }

    override var beforeState: State
    override var currentState: State
    override var x: Float
        get() = (fields[FIELD_X] as Number).toFloat()
        set(value) { fields[FIELD_X] = value }
    override var y: Float
        get() = (fields[FIELD_Y] as Number).toFloat()
        set(value) { fields[FIELD_Y] = value }
    /**
     * Guards warmUpViews so its view toggling runs at most once per instance, although both init
     * and onUpdatedState call it.
     */
    private var warmedUp = false

    init {
        beforeState = State.IDLE(x, y)
        currentState = State.IDLE(x, y)

        setState(currentState)
        warmUpViews()
    }

    // Toggles each view once so the first real state change shows without delay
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

                Sounds.stopAnoLuzha()

                setViewsState("root.explode", false)
                setViewsState("root.idle", true)
            }
            is State.Explode -> {
                x = newState.x
                y = newState.y

                Sounds.playAnoLuzha(0.88f)

                setViewsState("root.idle", false)
                setViewsState("root.explode", false)
                // Explode is set false and then true, so the view is switched off and on again
                // even when it was already showing.
                setViewsState("root.explode", true)
            }
        }
    }

    override fun sync(fields: Map<Int, Any>) {
        // A missing or wrongly typed state, X or Y aborts the whole sync, and any name other than
        // IDLE or Explode is ignored, so a partial update never changes state.
        val stateName = fields[FIELD_STATE] as? String ?: return
        val sx = (fields[FIELD_X] as? Number)?.toFloat() ?: return
        val sy = (fields[FIELD_Y] as? Number)?.toFloat() ?: return

        if (stateName == "IDLE") {
            setState(State.IDLE(sx, sy))
        } else if (stateName == "Explode") {
            setState(State.Explode(sx, sy))
        }
    }
}
