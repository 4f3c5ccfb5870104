/*
 * Models an impulse anomaly with an idle state and an exploding state, keeping its position in the
 * shared fields map. sync turns an incoming map into a State and passes it to setState.
 * onUpdatedState then writes that state's coordinates into fields and swaps the idle and explode
 * views; on an explosion it also resets stateTime and plays the impulse sound.
 */
package com.belvofen.pzocore.mapobjects.anomalies

import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.game.HasState
import com.belvofen.pzocore.utils.Sounds
import com.belvofen.pzoresources.PzoObject

class Impuls2(
    override val id: Int, val fields: HashMap<Int, Any>, obj: PzoObject
) : MapObject(obj), HasState<Impuls2.State> {
    companion object {
        const val TYPE = "Impuls2"

        private const val FIELD_STATE = 1
        private const val FIELD_X = 2
        private const val FIELD_Y = 3
    }

    sealed class State {
        class IDLE(val x: Float, val y: Float) : State()
        class Explode(val x: Float, val y: Float) : State()
    }

    /**
     * Both initializers read x and y from fields, so the constructor needs numeric values under
     * keys 2 and 3, or the cast throws.
     */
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

    /**
     * Sum of delta since the last switch to Explode, where it is reset to 0.
     */
    var stateTime = 0F
    private var warmedUp = false

    init {
        setState(currentState)
    }

    override fun act(delta: Float) {
        // On the first frame toggle the explode views once, then show idle unless exploding
        if (!warmedUp) {
            warmedUp = true
            setViewsState("root.explode", true)
            if (currentState !is State.Explode) {
                setViewsState("root.explode", false)
                setViewsState("root.idle", true)
            }
        }
        // Counts up in every state, so it only measures time since an explosion after Explode has
        // been set at least once.
        stateTime += delta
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
                stateTime = 0F
                x = newState.x
                y = newState.y
                setViewsState("root.idle", false)
                setViewsState("root.explode", false)
                setViewsState("root.explode", true)
                Sounds.playImpulse2(1f)
            }
        }
    }

    override fun sync(fields: Map<Int, Any>) {
        // Here fields is the incoming map and shadows the property, so writes go through
        // this.fields. Without a string state the whole update is dropped, coordinates included.
        // Example: {1 to "Explode", 2 to 10} stores X as 10f, keeps the old Y and sets
        // Explode(10f, oldY). An unknown state name still updates the coordinates but sets no
        // state.
        val state = fields[FIELD_STATE] as? String ?: return
        fields[FIELD_X]?.let { this.fields[FIELD_X] = (it as Number).toFloat() }
        fields[FIELD_Y]?.let { this.fields[FIELD_Y] = (it as Number).toFloat() }
        val x = x
        val y = y
        when (state) {
            "IDLE" -> setState(State.IDLE(x, y))
            "Explode" -> setState(State.Explode(x, y))
        }
    }
}
