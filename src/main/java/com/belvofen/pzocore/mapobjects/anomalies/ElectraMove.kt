/*
 * Models a moving electric anomaly whose position and direction live in the shared fields map and
 * whose state arrives through sync. sync turns the state string and coordinates into an IDLE, Move
 * or Explode value and passes it to setState; onUpdatedState then copies that value's position and
 * direction into the object, switches views and, for Explode, plays a sound. While the current
 * state is Move, act advances the position each frame through move and spins rotate, so the
 * position drifts locally between syncs.
 */
package com.belvofen.pzocore.mapobjects.anomalies

import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.game.HasState
import com.belvofen.pzocore.utils.Rand
import com.belvofen.pzocore.utils.Sounds
import com.belvofen.pzoresources.PzoObject

class ElectraMove(
    override val id: Int,
    val fields: HashMap<Int, Any>,
    obj: PzoObject
) : MapObject(serverType = obj),
    HasState<ElectraMove.State> {

    /**
     * Both start as IDLE at the position already in fields, so fields must hold numeric x and y
     * entries when the object is built.
     */
    override var beforeState: State = State.IDLE(x, y)
    override var currentState: State = State.IDLE(x, y)

    /**
     * Read once here and afterwards changed only by a Move state in onUpdatedState; the cast
     * throws if the entry is absent or not an Int.
     */
    var direction = fields[FIELD_DIRECTION] as Int

    var stateTime = 0f

    /**
     * Backed by the fields map, so writes change the map passed in; reads accept any Number, while
     * writes store a Float.
     */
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

    private val leftCode = 5
    private val rightCode = 3
    private val upCode = 2
    private val downCode = 4
    private val urCode = 6
    private val rdCode = 7
    private val dlCode = 8
    private val luCode = 9

    var speed: Int = 100

    var rotate = 0f

    sealed class State {
        class IDLE(
            val x: Float,
            val y: Float
        ) : State()

        class Move(
            val x: Float,
            val y: Float,
            val direction: Int
        ) : State()

        class Explode(
            val x: Float,
            val y: Float
        ) : State()
    }

    init {
        setState(currentState)
        rotate = Rand.getIntRnd(0, 355).toFloat()
    }

    override fun act(delta: Float) {
        this.stateTime += delta
        if (currentState is State.Move) {
            move(delta)
            // Turns 4 per frame regardless of delta and wraps once past 351, e.g. 348 becomes 352
            // and is reset to 0.
            rotate += 4f
            if (rotate > 351f) rotate = 0f
        }
        super.act(delta)
    }

    fun move(delta: Float) {
        // Each affected axis moves speed * delta, e.g. 100 * 0.016 = 1.6; diagonals move both axes
        // by that amount, and a code matching none of the branches leaves the position unchanged.
        when (direction) {
            upCode -> {
                y += speed * delta
            }
            rightCode -> {
                x += speed * delta
            }
            downCode -> {
                y -= speed * delta
            }
            leftCode -> {
                x -= speed * delta
            }
            urCode -> {
                y += speed * delta
                x += speed * delta
            }
            rdCode -> {
                x += speed * delta
                y -= speed * delta
            }
            dlCode -> {
                y -= speed * delta
                x -= speed * delta
            }
            luCode -> {
                x -= speed * delta
                y += speed * delta
            }
        }
    }

    override fun sync(fields: Map<Int, Any>) {
        // Unknown state strings are ignored; for the handled ones, a missing or non-numeric
        // coordinate or direction makes the cast throw.
        when (fields[FIELD_STATE]) {
            "IDLE" -> {
                setState(
                    State.IDLE(
                        (fields[FIELD_X] as Number).toFloat(),
                        (fields[FIELD_Y] as Number).toFloat()
                    )
                )
            }
            "Move" -> {
                setState(
                    State.Move(
                        (fields[FIELD_X] as Number).toFloat(),
                        (fields[FIELD_Y] as Number).toFloat(),
                        (fields[FIELD_DIRECTION] as Number).toInt()
                    )
                )
            }
            "Explode" -> {
                setState(
                    State.Explode(
                        (fields[FIELD_X] as Number).toFloat(),
                        (fields[FIELD_Y] as Number).toFloat()
                    )
                )
            }
        }
    }

    override fun onUpdatedState(beforeState: State, newState: State) {
        // An IDLE state leaves position, direction and views untouched.
        when (newState) {
            is State.Move -> {
                x = newState.x
                y = newState.y
                direction = newState.direction
                setViewsState("root.move", true)
            }
            is State.Explode -> {
                // Restarts stateTime so it counts from this explosion.
                stateTime = 0f
                x = newState.x
                y = newState.y
                Sounds.playElectra()
                setViewsState("root.explode", true)
            }
            is State.IDLE -> {}
        }
    }

    companion object {
        const val TYPE = "DvigElectra1"
        private const val FIELD_STATE = 1
        private const val FIELD_X = 2
        private const val FIELD_Y = 3
        private const val FIELD_DIRECTION = 4
        private const val FIELD_SPEED = 5

        private const val LEFT = 5
        private const val RIGHT = 3
        private const val UP = 2
        private const val DOWN = 4
        private const val UR = 6
        private const val RD = 7
        private const val DL = 8
        private const val LU = 9
    }
}
