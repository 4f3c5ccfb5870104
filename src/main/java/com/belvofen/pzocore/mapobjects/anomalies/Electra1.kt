/*
 * Models an electric anomaly with an idle state and an explode state, whose coordinates live in
 * the fields map. Incoming field updates enter through sync, which builds a State and passes it to
 * setState. onUpdatedState then writes the coordinates back into fields, plays the sound on
 * Explode, and switches the root.idle and root.explode views. The one-time view warm-up runs from
 * whichever of init or onUpdatedState reaches it first.
 */
package com.belvofen.pzocore.mapobjects.anomalies

import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.game.HasState
import com.belvofen.pzocore.utils.Rand
import com.belvofen.pzocore.utils.Sounds
import com.belvofen.pzoresources.PzoObject

class Electra1(override val id: Int, val fields: HashMap<Int, Any>, obj: PzoObject) : MapObject(obj),
    HasState<Electra1.State> {
    sealed class State {
        class IDLE(val x: Float, val y: Float) : State()
        class Explode(val x: Float, val y: Float) : State()
    }

    companion object {
        const val TYPE = "Electra1"

        private const val FIELD_STATE = 1

        private const val FIELD_X = 2
        private const val FIELD_Y = 3
    }

    private var warmedUp = false

    /**
     * These initializers run before x and y are declared, but they only read the constructor's
     * fields map. FIELD_X and FIELD_Y must already hold Numbers, or !! throws.
     */
    override var beforeState: State = State.IDLE(x, y)
    override var currentState: State = State.IDLE(x, y)

    private val rotate = Rand.getIntRnd(0, 355).toFloat()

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

    private fun warmUpViews() {
        // The flag turns every later call into a no-op, so the explode-on, explode-off, idle-on
        // sequence happens only once per instance.
        if (warmedUp) return
        warmedUp = true
        setViewsState("root.explode", active = true)
        setViewsState("root.explode", active = false)
        setViewsState("root.idle", active = true)
    }

    init {
        setState(currentState)
        warmUpViews()
    }

    override fun sync(fields: Map<Int, Any>) {
        // A missing or mistyped state, x or y aborts the whole update. A state string other than
        // IDLE or Explode is ignored.
        val state = fields[FIELD_STATE] as? String ?: return
        // Coordinates reach fields only through the new State, which onUpdatedState writes back.
        val x = (fields[FIELD_X] as? Number)?.toFloat() ?: return
        val y = (fields[FIELD_Y] as? Number)?.toFloat() ?: return
        when (state) {
            "IDLE" -> {
                setState(State.IDLE(x, y))
            }

            "Explode" -> {
                setState(State.Explode(x, y))
            }
        }
    }


    override fun onUpdatedState(beforeState: State, newState: State) {
        warmUpViews()
        when (newState) {
            is State.IDLE -> {
                x = newState.x
                y = newState.y
                setViewsState("root.explode", active = false)
                setViewsState("root.idle", active = true)
            }

            is State.Explode -> {
                x = newState.x
                y = newState.y
                Sounds.playElectra()
                setViewsState("root.idle", active = false)
                // Explode is turned off before on, so a repeated Explode still toggles the view
                // instead of leaving it unchanged.
                setViewsState("root.explode", active = false)
                setViewsState("root.explode", active = true)
            }
        }
    }


}
