/*
 * A bandit unit is kept in step with an integer-keyed field map: its x and y read and write that
 * map directly, and sync merges each incoming update into it before applying position, state,
 * direction, gun, life, level and name. The init block runs after all property initializers, so
 * sync and the skin lookup see the seeded values. A state string becomes a State through setState,
 * whose onUpdatedState hook picks a view, and every sync ends by setting the view name
 * "root.<animation>.<direction>" built by mapViewsState. act moves the unit locally only while
 * walking, and overlayDraw draws the level and health HUD unless it is dead.
 */
package com.belvofen.pzocore.mapobjects.units

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.belvofen.pzocore.entities.Life
import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.events.DamageEvent
import com.belvofen.pzocore.game.EventBus
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.game.HasState
import com.belvofen.pzocore.ui.drawers.Drawers
import com.belvofen.pzocore.utils.Position
import kotlin.math.cos
import kotlin.math.sin

class Bandit(override val id: Int, val fields: HashMap<Int, Any>,private val gameState: GameState): MapObject(), HasState<Bandit.State>,
    EventBus {

    sealed class State{
        object  IDLE: State()
        class Walk(val speed: Float): State()
        object Sitting : State()
        object Attack: State()
        object Reloading: State()
        object Dead:State()
    }

    override var beforeState: State = State.IDLE
    override var currentState: State = State.IDLE
    override var x: Float
        get() {
            // The cast throws if the map has no numeric value under FIELD_X; the same holds for y.
            return (fields[FIELD_X] as Number).toFloat()
        }
        set(value) {
            fields[FIELD_X] = value
        }
    override var y: Float
        get() {
            return (fields[FIELD_Y] as Number).toFloat()
        }
        set(value) {
            fields[FIELD_Y] = value
        }

    /**
     * Read once at construction; after that only sync changes it, so a direction written straight
     * into fields is not seen here.
     */
    var direction= (fields[FIELD_DIRECTION] as? Number)?.toFloat() ?: 0f
    var gunType = fields[FIELD_GUN] as? String ?: "pistol"
    /**
     * Defaults to 8 when the field is missing or not a number, which gives the plain bandit skin
     * and the dark red HUD color.
     */
    private var mobLevel = (fields[FIELD_LEVEL] as? Number)?.toInt() ?: 8
    private var displayName = (fields[FIELD_DISPLAY_NAME] as? String)?.takeIf { it.isNotEmpty() }

    val life = Life().apply {
        // Life and max life must be present as numbers at construction, otherwise the cast throws.
        life = (fields[FIELD_LIFE] as Number).toFloat()
        maxLife = (fields[FIELD_MAXLIFE] as Number).toFloat()
    }

    /**
     * Once in Dead the bandit stops counting as an attack target.
     */
    override val isAttackTarget: Boolean
        get() = currentState !is State.Dead

    /** Уровень ограничивается 8–10: у 9 и 10 свой скин, остальные — обычный бандит. */
    private fun skinKeyForLevel(level: Int): String =
        when (level.coerceIn(8, 10)) {
            9 -> "player_seva"
            10 -> "player_ekza"
            else -> "player_bandit"
        }

    private fun applySkinForLevel(level: Int) {
        val key = skinKeyForLevel(level)
        // Falls back to the plain bandit skin when the level's key is missing; if both are
        // missing, obj keeps whatever it already had.
        val skin = gameState.dynamicObjects[key]
            ?: gameState.dynamicObjects["player_bandit"]
        // Assigns only on a real change, so a repeat call with the same level does nothing.
        if (skin != null && obj != skin) {
            obj = skin
        }
    }

    init {
        applySkinForLevel(mobLevel)
        // The construction map is passed as its own update, so every seeded field goes through the
        // same path as a later server update.
        sync(fields)
    }

    override fun act(delta: Float) {
        when (val currentState = currentState) {
            is State.Walk -> {
                move(
                    delta, currentState.speed, direction
                )
            }
            else -> {}
        }
        super.act(delta)
    }

    override fun overlayDraw(spriteBatch: SpriteBatch, shapeRenderer: ShapeRenderer, drawers: Drawers) {
        if (currentState is State.Dead) return
        val levelColor = when {
            mobLevel in 1..3 -> Color(0.92f, 0.9f, 0.78f, 1f)
            // Levels 1–3 and 4–7 get their own colors; 8 and above, and anything below 1, get dark
            // red.
            mobLevel in 4..7 -> Color(1.00f, 0.65f, 0.15f, 1f)
            else -> Color(0.55f, 0.08f, 0.10f, 1f)
        }
        // The circle text is capped at "10", while the raw level still picks the color.
        val levelInCircle = if (mobLevel >= 10) "10" else mobLevel.toString()
        drawers.healthDrawer.drawZombixMobHud(
            shapeRenderer,
            spriteBatch,
            drawers.labelDrawer,
            x,
            y + 78f,
            levelInCircle,
            life.life / life.maxLife,
            levelColor,
            titleAbove = displayName,
        )
    }

    private fun move(deltaTime: Float,speed: Float,direction: Float) {
        x += cos(direction) * speed * deltaTime
        y += sin(direction) * speed * deltaTime
    }

    override fun onUpdatedState(beforeState: Bandit.State, newState: Bandit.State) {
        // True only when the state's class changes, so Walk(1f) followed by Walk(2f) counts as no
        // change.
        val directionIsChange = beforeState::class != newState::class
        when (newState){
            is State.Attack, is State.IDLE, is State.Dead, is State.Reloading, is State.Sitting, is State.Walk -> {
                setViewsState(mapViewsState(newState, gunType, this.direction), directionIsChange)
            }
        }
    }

    override fun onEvent(event: EventBus.Event) {
        when(event) {
            is DamageEvent -> {
                // The event carries the new life value, which replaces the old one rather than
                // being subtracted.
                life.life = event.life
            }
        }
    }

    override fun sync(updateFields: Map<Int, Any>) {
        // Previous coordinates are read before the merge below overwrites them.
        val prevX = fields[FIELD_X] as? Number
        val prevY = fields[FIELD_Y] as? Number
        val wasDead = currentState is State.Dead
        var smoothed = false
        updateFields.forEach { (key,value) ->
            fields[key] = value
        }
        // The state checked here is the one from before this update, so a bandit that was already
        // dead skips smoothing.
        if (currentState !is State.Dead && (updateFields.containsKey(FIELD_X) || updateFields.containsKey(FIELD_Y))) {
            val sx = (fields[FIELD_X] as? Number)?.toFloat()
            val sy = (fields[FIELD_Y] as? Number)?.toFloat()
            if (sx != null && sy != null) {
                if (currentState is State.Walk) {
                    // While walking, the position moves 35% of the way toward the server value:
                    // from 100 with a server x of 120 it lands on 107. Because the setter writes
                    // into fields, the stored value becomes 107 too.
                    val smooth = 0.35f
                    // With no previous coordinate the target is used directly, which snaps to the
                    // server value.
                    val px = prevX?.toFloat() ?: sx
                    val py = prevY?.toFloat() ?: sy
                    x = px + (sx - px) * smooth
                    y = py + (sy - py) * smooth
                    smoothed = true
                } else {
                    x = sx
                    y = sy
                }
            }
        }
        updateFields[FIELD_STATE]?.let {
            // An unknown state string is ignored. "Move" needs FIELD_SPEED in fields, either from
            // this update or an earlier one, or the cast throws.
            when(it as String){
                "IDLE" -> setState(State.IDLE)
                "Move" -> setState(State.Walk((fields[FIELD_SPEED] as Number).toFloat()))
                "Attack" -> setState(State.Attack)
                "Reloading" -> setState(State.Reloading)
                "Sitting" -> setState(State.Sitting)
                "Dead" -> {
                    // Life is zeroed before the state changes, so the death is reflected in life
                    // before setState runs.
                    life.life = 0f
                    setState(State.Dead)
                }
            }
        }
        updateFields[FIELD_DIRECTION]?.let {
            direction = (it as  Number).toFloat()
        }
        // The raw server value wins unless it was smoothed and the bandit is still walking; a
        // walk-to-idle switch in the same update therefore lands exactly on the server position.
        updateFields[FIELD_X]?.let {
            if (!smoothed || currentState !is State.Walk) x = (it as  Number).toFloat()
        }
        updateFields[FIELD_Y]?.let {
            if (!smoothed || currentState !is State.Walk) y = (it as  Number).toFloat()
        }
        // A bandit that was dead and stays dead keeps its spot.
        if (wasDead && currentState is State.Dead) {
            // This undoes the raw coordinates just applied above, even when the update carried new
            // ones.
            prevX?.let { x = it.toFloat() }
            prevY?.let { y = it.toFloat() }
        }
        updateFields[FIELD_GUN]?.let {
            gunType = it as  String
        }
        updateFields[FIELD_LIFE]?.let {
            life.life = (it as  Number).toFloat()
        }
        updateFields[FIELD_MAXLIFE]?.let {
            life.maxLife = (it as  Number).toFloat()
        }
        updateFields[FIELD_LEVEL]?.let {
            val nl = (it as Number).toInt()
            // The skin is looked up again only when the level actually changes.
            if (nl != mobLevel) {
                mobLevel = nl
                applySkinForLevel(mobLevel)
            }
        }
        updateFields[FIELD_DISPLAY_NAME]?.let {
            // An empty or non-string name clears the title above the HUD.
            displayName = (it as? String)?.takeIf { name -> name.isNotEmpty() }
        }
        // The view is refreshed on every sync with false as the change flag, so direction or gun
        // changes show even when the state is unchanged; mapViewsState throws if the direction has
        // no mapping.
        setViewsState(mapViewsState(currentState,gunType,direction), false)
    }

    companion object {
        private fun getState (state: State, gunType: String):String{
            return when(state){
                is State.Attack -> {
                    // Attack and Reloading have animations only for "machine_gun" and "pistol";
                    // any other gun shows the idle animation.
                    when(gunType){
                        "machine_gun" -> {
                            "shoot_automate"
                        }
                        "pistol" -> {
                            "shoot_pistol"
                        }
                        else -> {
                            "idle"
                        }
                    }
                }

                is State.Dead -> {
                    "dead"
                }

                is State.IDLE -> {
                    "idle"
                }

                is State.Reloading ->{
                    when(gunType){
                        "machine_gun" -> {
                            "reload_automate"
                        }
                        "pistol" -> {
                            "reload_pistol"
                        }
                        else -> {
                            "idle"
                        }
                    }
                }

                is State.Sitting -> {
                    "sitting"
                }

                is State.Walk -> {
                    "walk"
                }
            }
        }
        private fun whatIsDirection (direction : Int): String?{
            // Only codes 2 to 9 have a direction name; every other code gives null.
            return when (direction){
                2 -> "up"
                3 -> "right"
                4 -> "down"
                5 -> "left"
                6 -> "up_right"
                7 -> "right_down"
                8 -> "left_down"
                9 -> "up_left"
                else -> {
                    null
                }
            }
        }

        private fun mapViewsState(state: State, gunType: String, direction: Float): String{
            val state = getState(state, gunType )
            val direction = Position.detectNapravlenie(direction)
            // A null direction name is raised as an exception here rather than producing a partial
            // view name.
            val dir = whatIsDirection(direction)?: throw Exception("Direction not found: $direction")
            val vs = "root.$state.$dir"
            return vs
        }

        const val FIELD_STATE = 1
        const val FIELD_X = 2
        const val FIELD_Y = 3
        const val FIELD_DIRECTION = 4
        const val FIELD_SPEED = 5
        const val FIELD_LIFE = 9
        const val FIELD_MAXLIFE = 10

        const val FIELD_LEVEL = 18

        const val FIELD_GUN = 12

        const val FIELD_DISPLAY_NAME = 21

        const val TYPE = "Bandit"

    }
}
