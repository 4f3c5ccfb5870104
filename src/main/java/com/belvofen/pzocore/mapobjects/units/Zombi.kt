/*
 * Zombie map unit whose data lives in a shared integer-keyed field map, with the keys listed in
 * the companion object. Server updates reach it through sync. sync merges the updates into that
 * map and smooths the position while walking. It then turns the state string into a State and
 * applies the remaining fields. onUpdatedState places the unit and picks a view key for each new
 * state. Between updates, act moves a walking unit, and overlayDraw draws a level-tinted health
 * HUD above it. View keys take the form "root.state.direction.skin".
 */
package com.belvofen.pzocore.mapobjects.units

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.belvofen.pzocore.entities.Life
import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.events.DamageEvent
import com.belvofen.pzocore.game.EventBus
import com.belvofen.pzocore.game.HasState
import com.belvofen.pzocore.ui.drawers.Drawers
import com.belvofen.pzocore.utils.Position
import com.belvofen.pzocore.utils.Rand
import com.belvofen.pzoresources.PzoObject
import kotlin.math.cos
import kotlin.math.sin

/**
 * fields supplies the starting values and also backs x and y, so it must hold these before
 * construction: FIELD_X, FIELD_Y, FIELD_DIRECTION, FIELD_LIFE and FIELD_MAXLIFE as numbers, and
 * FIELD_SKIN as an Int. If any is missing or of the wrong type, the casts in init throw.
 */
class Zombi(override val id: Int, val fields: HashMap<Int, Any>, obj: PzoObject) : MapObject(obj),
    HasState<Zombi.State>, EventBus {


    var direction: Float // Направление
    val skin: Int // цвет
    private var stateTime: Float = 0f
    private var walkType: Int
    private var mobLevel: Int
    val life: Life // Жизнь

    override var beforeState: State // предыдущее состие
    override var currentState: State // текущее состояние

    init {
        direction = (fields[FIELD_DIRECTION] as? Number)?.toFloat() ?: 0f
        skin = fields[FIELD_SKIN] as Int
        walkType = Rand.getIntRnd(0, 1)
        // A missing or non-numeric level falls back to 1.
        mobLevel = (fields[FIELD_LEVEL] as? Number)?.toInt() ?: 1
        life = Life()
        life.life = (fields[FIELD_LIFE] as Number).toFloat()
        life.maxLife = (fields[FIELD_MAXLIFE] as Number).toFloat()
        // The unit starts IDLE at its stored position and direction, and beforeState and
        // currentState begin as the same object.
        beforeState = State.IDLE(
            (fields[FIELD_DIRECTION] as Number).toFloat(),
            (fields[FIELD_X] as Number).toFloat(),
            (fields[FIELD_Y] as Number).toFloat()
        )
        currentState = beforeState
        // Passing the map it already holds copies nothing new, but it runs the state and view
        // logic once. If fields carries FIELD_STATE, that also sets the matching State.
        sync(fields)
    }


    /**
     * x and y have no backing field. They read and write fields directly, so every position change
     * made by move or sync lands in the shared map.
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

    override fun act(delta: Float) {
        stateTime += delta
        // Only Walk moves the unit, using the state's speed and the direction that sync keeps
        // current.
        when (val current = currentState) {
            is State.Walk -> move(delta, current.speed, direction)
            else -> {}
        }
        super.act(delta)
    }

    override fun overlayDraw(
        spriteBatch: SpriteBatch,
        shapeRenderer: ShapeRenderer,
        drawers: Drawers    ) {
        // Dead units get no HUD.
        if (currentState is State.Dead) return
        // Levels 1 to 3 are pale, 4 to 7 orange, and anything else, including 0 or negative
        // values, dark red. For example, level 5 gives orange.
        val levelColor: Color = when {
            mobLevel in 1..3 -> Color(0.92f, 0.90f, 0.78f, 1f)
            mobLevel in 4..7 -> Color(1f, 0.65f, 0.15f, 1f)
            else -> Color(0.55f, 0.08f, 0.10f, 1f)
        }
        drawers.healthDrawer.drawZombixMobHud(
            shapeRenderer,
            spriteBatch,
            drawers.labelDrawer,
            anchorX = x,
            barBottomY = y + 78f,
            levelText = mobLevel.toString(),
            hpFraction = life.life / life.maxLife,
            levelRingColor = levelColor
        )
    }

    /**
     * Direction is in radians, and speed is scaled by the frame time. For example, direction 0,
     * speed 100 and delta 0.016 move x by 1.6 and leave y unchanged.
     */
    private fun move(float: Float, speed: Float, direction: Float) {
        x += cos(direction) * speed * float
        y += sin(direction) * speed * float
    }

    override fun onUpdatedState(beforeState: State, newState: State) {
        // Only the state class is compared, so a Walk replaced by another Walk with a new speed
        // keeps stateTime and is not treated as a change.
        val stateChanged = beforeState::class != newState::class
        when (newState) {
            is State.IDLE -> {
                x = newState.x
                y = newState.y
                setViewsState(mapViewsState(skin, newState, newState.direction), stateChanged)
            }

            is State.Walk -> {
                x = newState.x
                y = newState.y
                setViewsState(mapViewsState(skin, newState, newState.direction), stateChanged)
            }

            is State.Attack -> {
                x = newState.x
                y = newState.y
                setViewsState(mapViewsState(skin, newState, newState.direction), stateChanged)
            }

            is State.Dead -> {
                x = newState.x
                y = newState.y
                // Entering Dead forces life to zero whatever the last life field said.
                life.life = 0f
                setViewsState(mapViewsState(skin, newState, newState.direction), stateChanged)
            }
            else -> {

            }
        }
        // stateTime restarts only when the kind of state changes.
        if (stateChanged) {
            stateTime = 0f
        }
    }

    override fun onEvent(event: EventBus.Event) {
        when (event) {
            is DamageEvent -> {
                // The event carries the new life value, which replaces the current one rather than
                // being subtracted.
                walkType = Rand.getIntRnd(0, 1)
                life.life = event.life
            }
        }
    }

    override fun sync(updateFields: Map<Int, Any>) {
        // The current position is noted, then updates are merged into fields, so the reads below
        // see the newest values, with the position resolved by the block that follows.
        val prevX = x
        val prevY = y
        updateFields.forEach {
            fields[it.key] = it.value
        }

        // This block sees the state from before this update, because the state string is applied
        // further down.
        if (currentState !is State.Dead && (updateFields.containsKey(FIELD_X) || updateFields.containsKey(FIELD_Y))
        ) {
            val sx = (fields[FIELD_X] as? Number)?.toFloat()
            val sy = (fields[FIELD_Y] as? Number)?.toFloat()
            if (sx != null && sy != null) {
                if (currentState is State.Walk) {
                    // While walking, the shown position moves 35% of the way toward the server
                    // position. For example, a current x of 100 and a server x of 120 give 107.
                    val k = 0.35f
                    x = prevX + (sx - prevX) * k
                    y = prevY + (sy - prevY) * k
                } else {
                    x = sx
                    y = sy
                }
            }
        } else if (currentState is State.Dead) {
            x = prevX
            y = prevY
        }

        // Because the setters above write into fields, the states built here take the smoothed or
        // restored position, not the raw update. Unknown state strings are ignored, and a
        // non-String value throws.
        updateFields[FIELD_STATE]?.let {
            when (it as String) {
                "Move" -> setState(
                    State.Walk(
                        (fields[FIELD_DIRECTION] as Number).toFloat(),
                        (fields[FIELD_X] as Number).toFloat(),
                        (fields[FIELD_Y] as Number).toFloat(),
                        (fields[FIELD_SPEED] as Number).toFloat()
                    )
                )

                "IDLE" -> setState(
                    State.IDLE(
                        (fields[FIELD_DIRECTION] as Number).toFloat(),
                        (fields[FIELD_X] as Number).toFloat(),
                        (fields[FIELD_Y] as Number).toFloat()
                    )
                )

                "Attack" -> setState(
                    State.Attack(
                        (fields[FIELD_DIRECTION] as Number).toFloat(),
                        (fields[FIELD_X] as Number).toFloat(),
                        (fields[FIELD_Y] as Number).toFloat()
                    )
                )

                "Dead" -> setState(
                    State.Dead(
                        (fields[FIELD_DIRECTION] as Number).toFloat(),
                        (fields[FIELD_X] as Number).toFloat(),
                        (fields[FIELD_Y] as Number).toFloat()
                    )
                )
            }
        }

        // Direction was already merged into fields at the top, so the states above use the new
        // value too.
        updateFields[FIELD_DIRECTION]?.let { direction = (it as Number).toFloat() }
        // currentState here is the state after any setState above. So only IDLE, Attack or other
        // non-Walk, non-Dead states take the raw coordinates, while a walking unit keeps its
        // smoothed position.
        updateFields[FIELD_X]?.let { if (currentState !is State.Walk && currentState !is State.Dead) x = (it as Number).toFloat() }
        updateFields[FIELD_Y]?.let { if (currentState !is State.Walk && currentState !is State.Dead) y = (it as Number).toFloat() }
        updateFields[FIELD_LIFE]?.let { life.life = (it as Number).toFloat() }
        updateFields[FIELD_MAXLIFE]?.let { life.maxLife = (it as Number).toFloat() }
        updateFields[FIELD_LEVEL]?.let { mobLevel = (it as Number).toInt() }

        // Every sync refreshes the view key with the latest direction, without flagging a state
        // change.
        setViewsState(mapViewsState(skin, currentState, direction), false)
    }

    override val isAttackTarget: Boolean get() {
        // A dead unit stops being a valid target.
        return currentState !is State.Dead
    }

    companion object {
        const val TYPE = "Zombi"

        //таблица HashMap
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
         * Codes 2 to 9 map to direction names. Any other code returns null, which makes
         * mapViewsState throw.
         */
        private fun whatIsDirection(direction: Int): String? {
            return when (direction) {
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

        // Модель
        private fun getSkin(skin: Int) = when (skin) {
            0 -> "skin_1"
            1 -> "skin_2"
            2 -> "skin_3"
            else -> "skin_1"
        }

        //состояние
        private fun getState(state: State): String {
            // Jump, and any state not listed, gets no name.
            return when (state) {
                is State.IDLE -> "idle"
                is State.Walk -> "walk"
                is State.Attack -> "attack"
                is State.Dead -> "dead"
                else -> ""
            }
        }

        //Направление вид
        private fun mapViewsState(
            skin: Int,
            state: State,
            direction: Float
        ): String {
            val skins = getSkin(skin)
            val state = getState(state)
            val resultDirection = Position.detectNapravlenie(direction)
            val direct = whatIsDirection(resultDirection)
                ?: throw Exception("Direction not found: $resultDirection")
            // For example, skin 1, a Walk state and direction code 3 give
            // "root.walk.right.skin_2".
            return "root.$state.$direct.$skins"
        }
    }

    /**
     * Each state carries the direction and position it was entered with. Walk adds a speed and
     * Jump adds a life value. sync never creates a Jump, and onUpdatedState takes no action for
     * one.
     */
    sealed class State {
        class IDLE(
            val direction: Float,
            val x: Float,
            val y: Float
        ) : State()

        class Walk(
            val direction: Float,
            val x: Float,
            val y: Float,
            val speed: Float
        ) : State()

        /**
         * Jump is not one of the cases handled in sync or onUpdatedState.
         */
        class Jump(
            val direction: Float,
            val x: Float,
            val y: Float,
            val life: Float
        ) : State()

        class Attack(
            val direction: Float,
            val x: Float,
            val y: Float
        ) : State()

        class Dead(
            val direction: Float,
            val x: Float,
            val y: Float
        ) : State()
    }
}
