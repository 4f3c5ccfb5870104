/*
 * A map unit whose position, life, level and state live in a shared fields map, keyed by the
 * FIELD_ constants. sync merges updates into that map, then places the dog, easing it toward the
 * new spot while it walks. It also turns a state string into a State passed to setState.
 * onUpdatedState applies the new state's position, zeroes life on death, picks a view path
 * "root.<state>.<direction>" and resets stateTime when the kind of state changes. Each frame, act
 * moves a walking dog, and overlayDraw shows the level and health HUD while the dog is alive.
 */
package com.belvofen.pzocore.mapobjects.units

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.belvofen.pzocore.entities.Life
import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.game.EventBus
import com.belvofen.pzocore.game.HasState
import com.belvofen.pzocore.ui.drawers.Drawers
import com.belvofen.pzocore.utils.Position
import com.belvofen.pzoresources.PzoObject
import kotlin.math.cos
import kotlin.math.sin

class Dog(override val id: Int, private val fields: HashMap<Int, Any>, obj: PzoObject) : MapObject(obj), HasState<Dog.State>, EventBus {

    /**
     * x and y read and write the fields map directly, so a position set here is what later reads
     * of FIELD_X and FIELD_Y return; the getters throw if the stored value is not a Number.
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

    override val isAttackTarget: Boolean
        get() = currentState !is State.Dead

    /**
     * The first state is IDLE, built from FIELD_DIRECTION, FIELD_X and FIELD_Y, so all three must
     * be Numbers in fields at construction or the casts throw.
     */
    override var beforeState: State = State.IDLE((fields[FIELD_DIRECTION] as Number).toFloat(), (fields[FIELD_X] as Number).toFloat(), (fields[FIELD_Y] as Number).toFloat())
    override var currentState: State = beforeState

    private var stateTime: Float = 0f
    /**
     * Level falls back to 1 when FIELD_LEVEL is missing or not a Number, while life and max life
     * must be present.
     */
    private var mobLevel: Int = (fields[FIELD_LEVEL] as? Number)?.toInt() ?: 1
    val life = Life().apply {
        this.life = (fields[FIELD_LIFE] as Number).toFloat()
        this.maxLife = (fields[FIELD_MAXLIFE] as Number).toFloat()
    }

    override fun act(delta: Float) {
        // stateTime counts time since the last change of state kind; onUpdatedState sets it back
        // to 0.
        stateTime += delta
        // Only Walk moves the dog here, using the speed and direction carried in its state; the
        // other states leave position to sync.
        when (val s = currentState) {
            is State.Walk -> move(delta, s.speed, s.direction)
            is State.IDLE -> Unit
            is State.Attack -> Unit
            is State.Dead -> Unit
        }
        super.act(delta)
    }

    override fun overlayDraw(spriteBatch: SpriteBatch, shapeRenderer: ShapeRenderer, drawers: Drawers) {
        if (currentState !is State.Dead) {
            // The HUD sits 78 units above the dog, and its fill is life over maxLife, so 30 of 120
            // gives 0.25.
            drawers.healthDrawer.drawZombixMobHud(
                shapeRenderer,
                spriteBatch,
                drawers.labelDrawer,
                x,
                y + 78f,
                mobLevel.toString(),
                life.life / life.maxLife,
                zombixMobHudRingColor()
            )
        }
    }

    /**
     * Levels 1 to 3 give a pale ring and 4 to 7 an orange one; any other level, including 0 and 8
     * or more, gives dark red.
     */
    private fun zombixMobHudRingColor(): Color {
        val L = mobLevel
        return when {
            L in 1..3 -> Color(0.92f, 0.90f, 0.78f, 1f)
            L in 4..7 -> Color(1f, 0.65f, 0.15f, 1f)
            else -> Color(0.55f, 0.08f, 0.10f, 1f)
        }
    }

    /**
     * cos and sin take radians, so direction 0 with speed 100 and delta 0.016 adds 1.6 to x and
     * leaves y unchanged.
     */
    private fun move(delta: Float, speed: Float, direction: Float) {
        x += cos(direction) * speed * delta
        y += sin(direction) * speed * delta
    }

    override fun onUpdatedState(beforeState: State, newState: State) {
        // Only the class is compared, so a Walk replaced by another Walk with a new direction
        // keeps stateTime and passes false to setViewsState.
        val isNextState = beforeState::class != newState::class
        when (newState) {
            is State.IDLE -> {
                x = newState.x
                y = newState.y
                setViewsState(mapViewsState(newState, newState.direction), isNextState)
            }
            is State.Attack -> {
                x = newState.x
                y = newState.y
                setViewsState(mapViewsState(newState, newState.direction), isNextState)
            }
            is State.Dead -> {
                x = newState.x
                y = newState.y
                // Death forces life to 0, but the end of sync reapplies FIELD_LIFE from fields
                // afterwards.
                life.life = 0f
                setViewsState(mapViewsState(newState, newState.direction), isNextState)
            }
            is State.Walk -> {
                x = newState.x
                y = newState.y
                setViewsState(mapViewsState(newState, newState.direction), isNextState)
            }
        }
        if (isNextState) stateTime = 0f
    }

    override fun onEvent(event: EventBus.Event) = Unit

    override fun sync(updateFields: Map<Int, Any>) {
        // The current position is noted, then the update is merged into fields, so every read below
        // sees the merged values, not only the keys just sent.
        val prevX = x
        val prevY = y
        val wasDead = currentState is State.Dead
        updateFields.forEach { (k, v) ->
            fields[k] = v
        }
        val f = fields
        // The position is applied only while alive and only when this update carried x or y; both
        // merged values must be Numbers, or neither is used.
        if (currentState !is State.Dead && (updateFields.containsKey(FIELD_X) || updateFields.containsKey(FIELD_Y))) {
            val sx = (f[FIELD_X] as? Number)?.toFloat()
            val sy = (f[FIELD_Y] as? Number)?.toFloat()
            if (sx != null && sy != null) {
                // While walking, ease toward the synced position instead of snapping
                if (currentState is State.Walk) {
                    // With k 0.35, a walking dog at 100 that is synced to 200 lands at 135,
                    // closing 35% of the gap on each sync while act keeps moving it between syncs.
                    val k = 0.35f
                    x = prevX + (sx - prevX) * k
                    y = prevY + (sy - prevY) * k
                } else {
                    x = sx
                    y = sy
                }
            }
        }
        // A state change happens only when this update holds a state key, and strings other than
        // the four listed are ignored. Because the x and y setters write into fields, the new
        // state gets the eased position, not the raw value that was sent. "Move" gets speed 0 when
        // FIELD_SPEED is absent.
        updateFields[FIELD_STATE]?.let { st ->
            when (st as String) {
                "IDLE" -> setState(State.IDLE((f[FIELD_DIRECTION] as Number).toFloat(), (f[FIELD_X] as Number).toFloat(), (f[FIELD_Y] as Number).toFloat()))
                "Dead" -> setState(State.Dead((f[FIELD_DIRECTION] as Number).toFloat(), (f[FIELD_X] as Number).toFloat(), (f[FIELD_Y] as Number).toFloat()))
                "Attack" -> setState(State.Attack((f[FIELD_DIRECTION] as Number).toFloat(), (f[FIELD_X] as Number).toFloat(), (f[FIELD_Y] as Number).toFloat()))
                "Move" -> setState(State.Walk((f[FIELD_DIRECTION] as Number).toFloat(), (f[FIELD_X] as Number).toFloat(), (f[FIELD_Y] as Number).toFloat(), (f[FIELD_SPEED] as? Number)?.toFloat() ?: 0f))
            }
        }
        // A dog that was dead and stays dead keeps its spot.
        if (wasDead && currentState is State.Dead) {
            x = prevX
            y = prevY
        }
        // These read the merged fields, so life, max life and level are reapplied on every sync,
        // even when the update did not carry them.
        f[FIELD_LIFE]?.let { life.life = (it as Number).toFloat() }
        f[FIELD_MAXLIFE]?.let { life.maxLife = (it as Number).toFloat() }
        f[FIELD_LEVEL]?.let { mobLevel = (it as Number).toInt() }
    }

    override fun setState(state: State) {
        super<HasState>.setState(state)
    }

    companion object {
        const val TYPE = "Dog"

        /**
         * Keys for the fields map and for the update maps that sync merges into it.
         */
        const val FIELD_STATE = 1
        const val FIELD_X = 2
        const val FIELD_Y = 3
        const val FIELD_DIRECTION = 4
        const val FIELD_SPEED = 5

        const val FIELD_GUITAR = 6
        const val FIELD_NAME = 7
        const val FIELD_CLAN = 8

        const val FIELD_LIFE = 9
        const val FIELD_MAXLIFE = 10

        const val FIELD_SKIN = 11
        const val FIELD_GUN = 12
        const val FIELD_RADIATION = 13
        const val FIELD_HOLOD = 14
        const val FIELD_GOLOD = 15
        const val FIELD_ZHAZDA = 16
        const val FIELD_KROVOTECH = 17
        const val FIELD_LEVEL = 18

        /**
         * The lowercase state name forms the middle segment of a view path.
         */
        private fun getState(state: State): String {
            return when (state) {
                is State.IDLE -> "idle"
                is State.Attack -> "attack"
                is State.Walk -> "walk"
                is State.Dead -> "dead"
            }
        }

        /**
         * Maps a direction code from Position.detectNapravlenie to a name; any code outside 2 to 9
         * gives null.
         */
        private fun whatIsDirection(degress: Int): String? {
            return when (degress) {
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
        }

        /**
         * A Walk whose angle gives code 3 maps to "root.walk.right"; a code with no name throws
         * instead of returning a path.
         */
        private fun mapViewsState(state: State, directionAngle: Float): String {
            val direct = Position.detectNapravlenie(directionAngle)
            return "root.${getState(state)}.${whatIsDirection(direct) ?: throw Exception("Direction not found: $direct")}"
        }
    }

    /**
     * Each state carries the direction and position that onUpdatedState applies, and only Walk
     * carries a speed.
     */
    sealed class State {
        class IDLE(val direction: Float, val x: Float, val y: Float) : State()
        class Walk(val direction: Float, val x: Float, val y: Float, val speed: Float) : State()
        class Attack(val direction: Float, val x: Float, val y: Float) : State()
        class Dead(val direction: Float, val x: Float, val y: Float) : State()
    }
}
