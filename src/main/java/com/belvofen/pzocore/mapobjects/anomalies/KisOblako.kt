/*
 * Models a drifting cloud anomaly that moves across the map while in its Move state. It keeps x, y
 * and direction in the shared fields map and speed in its own property. sync copies coordinates,
 * direction and speed from an incoming map and sets an IDLE or Move state; onUpdatedState applies
 * that state's coordinates and toggles the move view. Each act call then advances the position
 * along the current direction, so the position changes both from sync and from local movement
 * between syncs.
 */
package com.belvofen.pzocore.mapobjects.anomalies

import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.game.HasState
import com.belvofen.pzocore.ui.views.MapObjectTextureView
import com.belvofen.pzoresources.PzoObject

class KisOblako(
    override val id: Int, val fields: HashMap<Int, Any>, obj: PzoObject
) : MapObject(obj), HasState<KisOblako.State> {
    companion object {
        const val TYPE = "KisOblako"

        private const val FIELD_STATE = 1
        private const val FIELD_X = 2
        private const val FIELD_Y = 3
        private const val FIELD_DIRECTION = 4
        private const val FIELD_SPEED = 5

        /**
         * Direction codes as read from the direction field; any value outside these nine leaves
         * the cloud in place.
         */
        private const val LEFT = 5
        private const val RIGHT = 3
        private const val UP = 2
        private const val DOWN = 4
        private const val UR = 6
        private const val RD = 7
        private const val DL = 8
        private const val LU = 9
        private const val STOP = 1
    }

    sealed class State {
        class IDLE(val x: Float, val y: Float) : State()
        class Move(val direction: Int, val x: Float, val y: Float) : State()
    }

    override var beforeState: State = State.IDLE(x, y)
    /**
     * Starts in Move rather than IDLE, heading in the direction stored in fields.
     */
    override var currentState: State = State.Move(initialDirection(), x, y)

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
     * Falls back to 3, which is RIGHT, when the direction field is absent or not a number.
     */
    private fun initialDirection() = (fields[FIELD_DIRECTION] as? Number)?.toInt() ?: 3

    /**
     * Distance per unit of delta on each moving axis; replaced whenever sync carries a speed.
     */
    var speed = 10F
    /**
     * Grows by 0.03 on every act call, regardless of delta.
     */
    var rotate = 0F

    init {
        setState(currentState)
        // Gives every texture view a depth sort bias of -600 and leaves other kinds of view
        // unchanged.
        for (view in views.values) {
            if (view is MapObjectTextureView) {
                view.depthSortBias = -600F
            }
        }
    }

    override fun act(delta: Float) {
        // Copied to a local so the smart cast to Move works, since a var property cannot be
        // smart-cast.
        val currentState = currentState
        when (currentState) {
            is State.Move -> {
                move(delta, currentState.direction)
            }

            else -> {}
        }
        rotate += 0.03F
        super.act(delta)
    }

    /**
     * Writes go through the x and y setters, so fields always holds the moved position. Diagonals
     * move speed*delta on both axes: with speed 10 and delta 0.5, UR adds 5 to x and 5 to y, about
     * 7.07 in total against 5 for a straight move.
     */
    fun move(delta: Float, direction: Int) {
        when (direction) {
            UP -> y += speed * delta
            RIGHT -> x += speed * delta
            DOWN -> y -= speed * delta
            LEFT -> x -= speed * delta
            UR -> {
                y += speed * delta
                x += speed * delta
            }

            RD -> {
                x += speed * delta
                y -= speed * delta
            }

            DL -> {
                y -= speed * delta
                x -= speed * delta
            }

            LU -> {
                x -= speed * delta
                y += speed * delta
            }


            STOP -> {}
        }
    }

    override fun onUpdatedState(beforeState: State, newState: State) {
        when (newState) {
            is State.IDLE -> {
                x = newState.x
                y = newState.y
                setViewsState("root.move", false)
            }

            is State.Move -> {
                x = newState.x
                y = newState.y
                setViewsState("root.move", true)
            }
        }
    }

    override fun sync(fields: Map<Int, Any>) {
        // Nothing is copied unless the incoming map has a string state. An unknown state name
        // still updates coordinates, direction and speed.
        val state = fields[FIELD_STATE] as? String ?: return
        fields[FIELD_X]?.let { this.fields[FIELD_X] = (it as Number).toFloat() }
        fields[FIELD_Y]?.let { this.fields[FIELD_Y] = (it as Number).toFloat() }
        // Stored in fields and read back through initialDirection below, so a sync without a
        // direction keeps the last stored one, or 3 if none was ever stored.
        fields[FIELD_DIRECTION]?.let { this.fields[FIELD_DIRECTION] = (it as Number).toInt() }
        fields[FIELD_SPEED]?.let { this.speed = (it as Number).toFloat() }
        val x = x
        val y = y
        val direction = initialDirection()
        when (state) {
            "Move" -> setState(State.Move(direction, x, y))
            "IDLE" -> setState(State.IDLE(x, y))
        }
    }
}
