/*
 * Client-side boar unit whose position, life, level and state live in a shared integer-keyed field
 * map that server updates are merged into. sync merges an update, smooths or snaps the position,
 * and turns the FIELD_STATE string into a State passed to setState. onUpdatedState then writes the
 * position, picks an animation key of the form "root.<state>.<direction>" and resets stateTime
 * when the kind of state changes. Between updates, act moves the boar only while it walks, and
 * overlayDraw draws a level-coloured HUD unless it is dead.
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

/**
 * The constructor casts FIELD_DIRECTION, FIELD_X, FIELD_Y, FIELD_LIFE and FIELD_MAXLIFE to Number,
 * so construction fails if any is missing or not numeric; fields is written to later, so the
 * caller's map changes with it.
 */
open class Kaban(
    override val id: Int,
    private val fields: HashMap<Int, Any>,
    obj: PzoObject
) : MapObject(obj), HasState<Kaban.State>, EventBus {

    // Стартовое состояние из полей объекта
    override var beforeState: State = State.IDLE(
        direction = (fields[FIELD_DIRECTION] as Number).toFloat(),
        x = (fields[FIELD_X] as Number).toFloat(),
        y = (fields[FIELD_Y] as Number).toFloat()
    )
    /**
     * Starts as the very same IDLE object as beforeState.
     */
    override var currentState: State = beforeState
    private var stateTime = 0f

    /** Уровень кабана для HUD */
    private var mobLevel: Int = ((fields[FIELD_LEVEL] as? Number)?.toInt() ?: 1)

    val life = Life().apply {
        life = (fields[FIELD_LIFE] as Number).toFloat()
        maxLife = (fields[FIELD_MAXLIFE] as Number).toFloat()
    }

    /**
     * x has no backing field: it reads and writes the map, so local movement and server values
     * share one store, and after a set the map holds a Float even if the server sent another
     * numeric type.
     */
    override var x: Float
        get() = (fields[FIELD_X] as Number).toFloat()
        set(value) {
            fields[FIELD_X] = value as Number
        }

    override var y: Float
        get() = (fields[FIELD_Y] as Number).toFloat()
        set(value) {
            fields[FIELD_Y] = value as Number
        }

    override val scale: Float
        get() = 1f

    /**
     * stateTime grows every frame and is reset only in onUpdatedState; only Walk changes the
     * position locally.
     */
    override fun act(delta: Float) {
        stateTime += delta
        val s = currentState
        when {
            s is State.Walk -> move(delta, s.speed, s.direction)
            s is State.Attack -> {}
            s is State.Dead -> {}
            s is State.IDLE -> {}
        }
        super.act(delta)
    }

    /* — свои оверлеи — */
    override fun overlayDraw(spriteBatch: SpriteBatch, shapeRenderer: ShapeRenderer, drawers: Drawers) {
        // A dead boar gets no HUD at all.
        if (currentState is State.Dead) return

        val cream = Color(0.92f, 0.90f, 0.78f, 1f)
        val orange = Color(1f, 0.65f, 0.15f, 1f)
        val deepRed = Color(0.55f, 0.08f, 0.10f, 1f)
        // Levels 1–3 are cream, 4–7 orange, anything else deep red, including 0 or negatives;
        // level 5 gives orange.
        val levelColor = when (mobLevel) {
            in 1..3 -> cream
            in 4..7 -> orange
            else -> deepRed
        }
        // The bar fill is life / maxLife, e.g. 30 of 120 gives 0.25; the HUD is placed 78 units
        // above the unit's y.
        drawers.healthDrawer.drawZombixMobHud(
            shapeRenderer,
            spriteBatch,
            drawers.labelDrawer,
            x,
            y + 78f,
            mobLevel.toString(),
            life.life / life.maxLife,
            levelColor
        )
    }

    /* ===== Локальная физика ===== */
    private fun move(delta: Float, speed: Float, direction: Float) {
        // direction is an angle in radians: at 0 the boar moves along +x, and speed 100 with delta
        // 0.016 moves it 1.6 units.
        x += cos(direction) * speed * delta
        y += sin(direction) * speed * delta
    }

    /* ===== Состояния ===== */
    sealed class State {
        /**
         * Every state carries the server's position and facing, which onUpdatedState copies into x
         * and y.
         */
        class IDLE(val direction: Float, val x: Float, val y: Float) : State()
        class Walk(val direction: Float, val x: Float, val y: Float, val speed: Float) : State()
        class Attack(val direction: Float, val x: Float, val y: Float) : State()
        class Dead(val direction: Float, val x: Float, val y: Float) : State()
    }

    override fun onUpdatedState(beforeState: State, newState: State) {
        // Only a change of state class counts, so Walk to Walk with a new direction keeps
        // stateTime running and passes false to setViewsState.
        val isChanged = beforeState.javaClass != newState.javaClass
        when (newState) {
            is State.IDLE -> {
                x = newState.x; y = newState.y
                setViewsState(mapViewsState(newState, newState.direction), isChanged)
            }

            is State.Walk -> {
                x = newState.x; y = newState.y
                setViewsState(mapViewsState(newState, newState.direction), isChanged)
            }

            is State.Attack -> {
                x = newState.x; y = newState.y
                setViewsState(mapViewsState(newState, newState.direction), isChanged)
            }

            is State.Dead -> {
                x = newState.x; y = newState.y
                // Life is zeroed on death, but sync sets life from FIELD_LIFE afterwards, so a
                // stored life value overrides this.
                life.life = 0f
                setViewsState(mapViewsState(newState, newState.direction), isChanged)
            }
        }
        if (isChanged) stateTime = 0f
    }

    override fun onEvent(event: EventBus.Event) {}

    /** Полный sync без teleport: Walk — добор, остальное — snap. */
    override fun sync(updateFields: Map<Int, Any>) {
        // The current position is noted, then the update is merged into the stored fields, so keys
        // absent from this update keep their last known values for the reads below.
        val prevX = x
        // The previous position is needed both for smoothing and for pinning a dead boar below.
        val prevY = y
        val wasDead = currentState is State.Dead
        updateFields.forEach { (k, v) -> fields[k] = v }

        // Position is touched only when this update carries X or Y and the boar is not already
        // dead.
        if (currentState !is State.Dead && (FIELD_X in updateFields || FIELD_Y in updateFields)) {
            val sx = (fields[FIELD_X] as? Number)?.toFloat()
            val sy = (fields[FIELD_Y] as? Number)?.toFloat()
            if (sx != null && sy != null) {
                if (currentState is State.Walk) {
                    // While walking, the boar moves 35% of the way to the server position: from
                    // 100 toward 200 it lands at 135. Because the x setter writes back into
                    // fields, the map now holds 135, and any State built below carries 135 instead
                    // of 200.
                    val lerp = 0.35f
                    x = prevX + (sx - prevX) * lerp
                    y = prevY + (sy - prevY) * lerp
                } else {
                    x = sx
                    y = sy
                }
            }
        }

        // Reacts only when this update names a state; an unknown name changes nothing, and a
        // non-string value makes the cast throw.
        updateFields[FIELD_STATE]?.let {
            when (it as String) {
                "IDLE" -> setState(
                    State.IDLE(
                        direction = (fields[FIELD_DIRECTION] as Number).toFloat(),
                        x = (fields[FIELD_X] as Number).toFloat(),
                        y = (fields[FIELD_Y] as Number).toFloat()
                    )
                )

                "Move" -> setState(
                    State.Walk(
                        direction = (fields[FIELD_DIRECTION] as Number).toFloat(),
                        x = (fields[FIELD_X] as Number).toFloat(),
                        y = (fields[FIELD_Y] as Number).toFloat(),
                        speed = ((fields[FIELD_SPEED] as? Number)?.toFloat() ?: 0f)
                    )
                )

                "Dead" -> setState(
                    State.Dead(
                        direction = (fields[FIELD_DIRECTION] as Number).toFloat(),
                        x = (fields[FIELD_X] as Number).toFloat(),
                        y = (fields[FIELD_Y] as Number).toFloat()
                    )
                )

                "Attack" -> setState(
                    State.Attack(
                        direction = (fields[FIELD_DIRECTION] as Number).toFloat(),
                        x = (fields[FIELD_X] as Number).toFloat(),
                        y = (fields[FIELD_Y] as Number).toFloat()
                    )
                )
            }
        }
        // A boar that was dead and stays dead keeps its spot.
        if (wasDead && currentState is State.Dead) {
            // Undoes any position the Dead state wrote, so the corpse stays where it was.
            x = prevX
            y = prevY
        }

        (fields[FIELD_LIFE])?.let { life.life = (it as Number).toFloat() }
        (fields[FIELD_MAXLIFE])?.let { life.maxLife = (it as Number).toFloat() }
        (fields[FIELD_LEVEL])?.let { mobLevel = (it as Number).toInt() }
    }

    /**
     * Adds nothing beyond the superclass setState.
     */
    override fun setState(state: State) {
        super.setState(state)
    }

    /**
     * Dead boars cannot be targeted.
     */
    override val isAttackTarget: Boolean
        get() = currentState !is State.Dead

    companion object {
        const val TYPE = "Kaban"

        /**
         * Keys into the fields map; this class reads STATE, X, Y, DIRECTION, SPEED, LIFE, MAXLIFE
         * and LEVEL.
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
         * Combines the state name and a direction word, e.g. a Walk whose angle maps to code 3
         * gives "root.walk.right"; it throws if the code has no word.
         */
        private fun mapViewsState(state: State, directionAngle: Float): String {
            val stateName = state.getState()
            val directionCode = Position.detectNapravlenie(directionAngle)
            val direction =
                directionCode.whatIsDirection() ?: throw Exception("Direction not found: $directionCode")
            return "root.$stateName.$direction"
        }

        private fun State.getState(): String = when (this) {
            is State.IDLE -> "idle"
            is State.Walk -> "walk"
            is State.Attack -> "attack"
            is State.Dead -> "dead"
        }

        /**
         * Only codes 2 to 9 have names; any other code gives null.
         */
        private fun Int.whatIsDirection(): String? =
            when (this) {
                2 -> "up"; 3 -> "right"; 4 -> "down"; 5 -> "left"
                6 -> "up_right"; 7 -> "right_down"; 8 -> "left_down"; 9 -> "up_left"
                else -> null
            }
    }
}
