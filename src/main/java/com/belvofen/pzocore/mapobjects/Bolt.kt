/*
 * Models a thrown object whose ground position lives in the field map, while its drawn y adds a
 * parabolic lift derived from a progress value. Each sync stores x and the base y and turns
 * progress t into a lift of up to 38 units. When a state string is present, sync then switches
 * between idle and flight states. Every frame, act spins the object, faster in flight, and tries
 * to apply the angle through a reflective setRotation lookup.
 */
package com.belvofen.pzocore.mapobjects

import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.game.HasState
import com.belvofen.pzoresources.PzoObject
import kotlin.math.PI
import kotlin.math.sin

class Bolt(
    override val id: Int,
    val fields: HashMap<Int, Any>,
    obj: PzoObject
) : MapObject(obj), HasState<Bolt.State> {

    sealed class State {
        data class IDLE(val x: Float, val y: Float) : State()
        data class Fly(
            val x: Float,
            val y: Float,
            val speed: Float,
            val dirRad: Float
        ) : State()
    }

    override lateinit var beforeState: State
    override lateinit var currentState: State

    private var baseY = 0f

    override var x: Float
        get() = (fields[FIELD_X] as Number).toFloat()
        set(value) { fields[FIELD_X] = value }

    /**
     * The getter returns base plus lift, but the setter stores only the base, so reading y right
     * after writing it can differ by the current lift.
     */
    override var y: Float
        get() = baseY + liftY
        set(value) {
            baseY = value
            fields[FIELD_Y] = value
        }

    private var liftY = 0f
    private val ARC_H = 38f

    private var rotDeg = 0f

    init {
        // baseY must be set before the states are built, because they read y through it; a missing
        // y key defaults to 0.
        baseY = (fields[FIELD_Y] as? Number)?.toFloat() ?: 0f

        beforeState = State.IDLE(x = x, y = y)
        currentState = State.IDLE(x = x, y = y)
        setState(currentState)
    }

    override fun act(delta: Float) {
        val spd = if (currentState is State.Fly) 900f else 220f
        rotDeg += spd * delta
        // Wraps the angle once per frame. At 900 degrees per second and delta 0.1, an angle of 350
        // becomes 440 and then 80.
        if (rotDeg >= 360f) rotDeg -= 360f
        trySetRotation(rotDeg)

        super.act(delta)
    }

    override fun sync(fields: Map<Int, Any>) {
        fields[FIELD_X]?.let { this.fields[FIELD_X] = (it as Number).toFloat() }

        fields[FIELD_Y]?.let { v ->
            val ay = (v as Number).toFloat()
            this.fields[FIELD_Y] = ay
            baseY = ay
        }

        val tRaw = fields[FIELD_T] as? Number
        // A missing t gives no lift. A t of 0.5 gives sin(π/2) = 1, so the lift is 38, and a t of
        // 0 or 1 gives 0.
        val t = (tRaw?.toFloat() ?: 0f).coerceIn(0f, 1f)
        val arc01 = sin(PI.toFloat() * t)
        liftY = arc01 * ARC_H

        // Without a state string, only position and lift change.
        val st = fields[FIELD_STATE] as? String ?: return

        when (st) {
            "IDLE" -> {
                setState(
                    State.IDLE(
                        x = x,
                        y = this.baseY
                    )
                )
            }
            "Fly" -> {
                // Speed and direction are cast without null checks, so a Fly update must carry
                // both keys.
                setState(
                    State.Fly(
                        x = (this.fields[FIELD_X] as Number).toFloat(),
                        y = this.baseY,
                        speed = (fields[FIELD_SPEED] as Number).toFloat(),
                        dirRad = (fields[FIELD_DIR] as Number).toFloat()
                    )
                )
            }
        }
    }

    /**
     * Enables the Fly views on every transition, whichever state is new.
     */
    override fun onUpdatedState(beforeState: State, newState: State) {
        setViewsState("Fly", true)
        setViewsState("root.Fly", true)
    }

    /**
     * Searches public methods by reflection on every call for a setRotation taking one float. If
     * none exists or the call throws, the angle is silently not applied.
     */
    private fun trySetRotation(deg: Float) {
        try {
            val m = this::class.java.methods.firstOrNull {
                it.name == "setRotation" &&
                        it.parameterTypes.size == 1 &&
                        (it.parameterTypes[0] == java.lang.Float.TYPE || it.parameterTypes[0] == java.lang.Float::class.java)
            } ?: return
            m.invoke(this, deg)
        } catch (_: Throwable) {
        }
    }

    companion object {
        const val TYPE = "Bolt"

        const val FIELD_STATE = 1
        const val FIELD_X = 2
        const val FIELD_Y = 3
        const val FIELD_SPEED = 4
        const val FIELD_DIR = 5
        const val FIELD_T = 6
    }
}
