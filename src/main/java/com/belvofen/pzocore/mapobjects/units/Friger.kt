/*
 * Represents a map unit whose position and stats live in a shared integer-keyed `fields` map, so
 * reads and writes of x and y go straight to that map. On construction it reads direction,
 * position and life values from the map. When `onUpdatedState` receives a new state, it resets the
 * animation timer, copies the state's coordinates and selects a view keyed by state name and
 * direction. Each `act` call then advances the timer and moves the unit while it is walking or
 * jumping.
 */
package com.belvofen.pzocore.mapobjects.units

import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.belvofen.pzocore.entities.Life
import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.game.HasState
import com.belvofen.pzocore.ui.drawers.Drawers
import com.belvofen.pzocore.utils.Position
import com.belvofen.pzoresources.PzoObject
import kotlin.math.cos
import kotlin.math.sin

class Friger(
    override val id: Int,
    val fields: HashMap<Int, Any>,
    obj: PzoObject
) : MapObject(obj), HasState<Friger.State> {

    /**
     * Every state carries the facing direction and the position to apply, and Walk and Jump also
     * carry the speed that `act` moves by.
     */
    sealed class State {
        class IDLE(val direction: Float, val x: Float, val y: Float) : State()
        class Walk(val direction: Float, val x: Float, val y: Float, val speed: Float) : State()
        class Jump(val direction: Float, val x: Float, val y: Float, val speed: Float) : State()
        class Attack(val direction: Float, val x: Float, val y: Float) : State()
        class Dead(val direction: Float, val x: Float, val y: Float) : State()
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
    val life = Life()

    companion object {
        const val TYPE = "Friger"

        // Keys into `fields`; the same map may be read by other code, so these numbers must stay
        // fixed.
        private const val FIELD_STATE = 1
        private const val FIELD_X = 2
        private const val FIELD_Y = 3
        private const val FIELD_DIRECTION = 4
        private const val FIELD_SPEED = 5
        private const val FIELD_GUITAR = 6
        private const val FIELD_NAME = 7
        private const val FIELD_CLAN = 8
        private const val FIELD_LIFE = 9
        private const val FIELD_MAXLIFE = 10
        private const val FIELD_SKIN = 11
        private const val FIELD_GUN = 12
        private const val FIELD_RADIATION = 13
        private const val FIELD_HOLOD = 14
        private const val FIELD_GOLOD = 15
        private const val FIELD_ZHAZDA = 16
        private const val FIELD_KROVOTECH = 17

        private fun whatIsDirection(direction: Int) = when (direction) {
            2 -> "up"
            3 -> "right"
            4 -> "down"
            5 -> "left"
            6 -> "up_right"
            7 -> "right_down"
            8 -> "left_down"
            9 -> "up_left"
            else -> null
        }

        // Uses a type check on each sealed subclass, so a new State subclass would fall through to
        // the empty name.
        private fun getState(state: State) = when {
            state is State.IDLE -> "idle"
            state is State.Walk -> "walk"
            state is State.Jump -> "jump"
            state is State.Attack -> "attack"
            state is State.Dead -> "dead"
            else -> ""
        }

        // Builds the view state key in the form "root.<state>.<direction>"
        private fun mapViewsState(state: State, direction: Float): String {
            val stateName = getState(state)
            val napravlenie = Position.detectNapravlenie(direction)
            val directionName = whatIsDirection(napravlenie)
                ?: throw Exception("Direction not found: $napravlenie")
            // A Walk state whose direction maps to 3 yields "root.walk.right".
            return "root.$stateName.$directionName"
        }
    }

    /**
     * Runs during construction, so `fields` must already hold the direction, x and y keys or the
     * casts throw.
     */
    override var currentState: State = State.IDLE((fields[FIELD_DIRECTION] as Number).toFloat(), x, y)
    override var beforeState: State = State.IDLE((fields[FIELD_DIRECTION] as Number).toFloat(), x, y)

    override fun onUpdatedState(beforeState: State, newState: State) {
        when (newState) {
            is State.IDLE -> {
                // Each handled transition restarts `stateTime` and snaps the position to the
                // coordinates the state carries.
                stateTime = 0f
                x = newState.x
                y = newState.y
                setViewsState(mapViewsState(newState, newState.direction), true)
            }
            is State.Walk -> {
                stateTime = 0f
                x = newState.x
                y = newState.y
                setViewsState(mapViewsState(newState, newState.direction), true)
            }
            is State.Dead -> {
                stateTime = 0f
                // Entering Dead forces life to zero whatever value the map held.
                life.life = 0f
                x = newState.x
                y = newState.y
                setViewsState(mapViewsState(newState, newState.direction), true)
            }
            is State.Jump -> {
                stateTime = 0f
                x = newState.x
                y = newState.y
                setViewsState(mapViewsState(newState, newState.direction), true)
            }
            is State.Attack -> {

            }
        }
    }

    private var stateTime = 0f

    init {
        // Unlike x and y, these are strict Float casts, so an Int or Double stored under these
        // keys throws.
        life.life = fields[FIELD_LIFE] as Float
        life.maxLife = fields[FIELD_MAXLIFE] as Float
    }

    override fun act(delta: Float) {
        // Accumulates elapsed time since the last state change.
        stateTime += delta
        when (val state: State = currentState) {
            is State.IDLE -> {}
            is State.Walk -> {
                // Walk and Jump both move each frame, while Idle and Dead leave the position
                // unchanged.
                move(delta, state.speed, state.direction)
            }
            is State.Dead -> {}
            is State.Jump -> {
                move(delta, state.speed, state.direction)
            }
            is State.Attack -> {

            }
        }
        // Runs after movement, so the base class sees the updated position.
        super.act(delta)
    }

    override fun overlayDraw(spriteBatch: SpriteBatch, shapeRenderer: ShapeRenderer, drawers: Drawers) {
    }

    fun move(delta: Float, speed: Float, direction: Float) {
        // The direction is in radians. With direction 0, speed 2 and delta 0.5, x grows by 1 and y
        // stays the same. The result is written back through the setter into `fields`.
        this.x = x + cos(direction) * speed * delta
        this.y = y + sin(direction) * speed * delta
    }
}
