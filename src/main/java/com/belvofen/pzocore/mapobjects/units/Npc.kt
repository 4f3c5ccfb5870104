/*
 * Represents a map NPC whose position, facing, gun and behaviour state are read from an
 * integer-keyed field map. sync turns that map into a State and coordinates, then builds a
 * view-state key of the form "root.<state>.<direction>". The constructor syncs once, picks a
 * sprite object from the NPC type's skin and sets the initial view. act advances a timer and moves
 * the NPC only while walking; x and y are stored in the same map, so movement updates it directly.
 */
package com.belvofen.pzocore.mapobjects.units

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.game.HasState
import com.belvofen.pzocore.repos.ResourcesRepo
import com.belvofen.pzocore.ui.drawers.Drawers
import com.belvofen.pzocore.utils.Position
import com.belvofen.pzoresources.PzoObject
import kotlin.math.cos
import kotlin.math.sin

class Npc(
    override val id: Int,
    val fields: HashMap<Int, Any>,
    val gameState: GameState
) : MapObject(), HasState<Npc.State> {

    /**
     * Walk carries a speed and PlayOnGuitar a guitar id, both filled from the field map in sync.
     */
    sealed class State {
        object IDLE : State()
        class Walk(val speed: Float) : State()
        object Attack : State()
        object Sitting : State()
        object Reloading : State()
        object Dead : State()
        class PlayOnGuitar(val guitarId: Int) : State()
    }

    /**
     * Kept in fields under key 2, not in a backing field; the getter throws if the key is missing
     * or not a Number.
     */
    override var x: Float
        get() = (fields[2] as Number).toFloat()
        set(value) {
            fields[2] = value
        }

    override var y: Float
        get() = (fields[3] as Number).toFloat()
        set(value) {
            fields[3] = value
        }

    /**
     * Read once at construction from key 18; the cast fails if the key is missing or is not a
     * String.
     */
    val npcType: String = fields[18] as String

    /**
     * Starts from key 12 and is refreshed by sync; it chooses the Attack and Reloading animation
     * names.
     */
    var gunType: String = fields[12] as String

    override var beforeState: State = State.IDLE
    override var currentState: State = State.IDLE

    /**
     * Used as an angle for cos and sin in move, so it is in radians.
     */
    var direction: Float = 0f

    /**
     * Time spent in the current state; act adds delta and the state-change callback resets it.
     */
    private var stateTime = 0f

    init {
        sync(fields)
        // Falls back to the "default" skin when npcType has no entry; the skin "none" means no
        // sprite at all.
        val skin = ((ResourcesRepo.npcData[this.npcType] as ResourcesRepo.NpcData?)?.skin ?: "default")

        if (skin == "none") this.obj = null
        else {
            // The sprite is looked up under "player_<skin>" and assigned only when it differs from
            // the current one.
            val obj = gameState.dynamicObjects["player_${skin}"] as PzoObject?
            if (this.obj != obj) this.obj = obj
        }
        // Runs after sync, so the first view matches the synced state, gun and direction.
        setViewsState(
            mapViewsState(currentState, gunType, direction),
            true
        )
    }


    override fun act(delta: Float) {
        stateTime += delta
        when (val st = currentState) {
            is State.Walk -> {
                // Walk is the only state that changes anything per frame; the other branches do
                // nothing.
                move(delta, st.speed, direction)
            }

            is State.Sitting -> {

            }

            is State.Attack -> {
            }

            is State.Dead -> {

            }

            is State.IDLE -> {

            }

            is State.PlayOnGuitar -> {

            }

            is State.Reloading -> {

            }

            else -> {}
        }
    }

    /**
     * Example: direction 0, speed 100 and delta 0.5 add 50 to x and leave y unchanged. The setters
     * write the new values into fields.
     */
    fun move(delta: Float, speed: Float, direction: Float) {
        x += cos(direction) * speed * delta
        y += sin(direction) * speed * delta
    }

    override fun overlayDraw(
        spriteBatch: SpriteBatch,
        shapeRenderer: ShapeRenderer,
        drawers: Drawers
    ) {
        spriteBatch.begin()
        // The name label is drawn 10 units above the sprite's top edge, inside its own begin/end
        // pair.
        drawers.labelDrawer.draw(spriteBatch, getName(), Color.GREEN, x, y + height + 10)
        spriteBatch.end()
    }

    fun getName(): String {
        return (ResourcesRepo.npcData[this.npcType] as ResourcesRepo.NpcData?)?.name ?: "none"
    }


    /**
     * Every state except Sitting resets stateTime to 0, so entering Sitting keeps the running
     * time.
     */
    override fun onUpdatedState(beforeState: State, newState: State) {
        when (newState) {
            is State.Walk -> {
                stateTime = 0f
            }

            is State.IDLE -> {
                stateTime = 0f
            }

            is State.Dead -> {
                stateTime = 0f
            }

            is State.Sitting -> {

            }

            is State.Attack -> {
                stateTime = 0f
            }

            is State.PlayOnGuitar -> {
                stateTime = 0f
            }


            is State.Reloading -> stateTime = 0f
        }
    }

    /**
     * Missing keys are skipped, so a partial update keeps current values. An unrecognised state
     * string leaves the state as it is. "Move" needs key 5 as a Number and "GuitarPlay" needs key
     * 6 as an Int, or the cast throws. The view is recomputed at the end from the updated state,
     * gun and direction.
     */
    override fun sync(fields: Map<Int, Any>) {
        fields[1]?.let { g ->
            if (g == "IDLE") setState(State.IDLE)
            else if (g == "Move") {
                setState(State.Walk((fields[5] as Number).toFloat()))
            } else if (g == "Dead") {
                setState(State.Dead)
            } else if (g == "Sitting") {
                setState(State.Sitting)
            } else if (g == "Attack") {

                setState(State.Attack)
            } else if (g == "Reloading") {
                setState(State.Reloading)
            } else if (g == "GuitarPlay") {
                setState(State.PlayOnGuitar(fields[6] as Int))
            }
        }
        fields[4]?.let {
            direction = (it as Number).toFloat()
        }
        fields[2]?.let {
            x = (it as Number).toFloat()
        }
        fields[3]?.let {
            y = (it as Number).toFloat()
        }


        fields[12]?.let {
            gunType = it as String
        }

        setViewsState(
            mapViewsState(
                currentState,
                gunType,
                direction
            ), true
        )

    }

    /**
     * Dialogs are chosen by NPC type, so NPCs of the same type share a dialog.
     */
    override val dialogId: String get() {
        return npcType
    }

    companion object {
        const val TYPE = "Npc"

        // Keys of the server-sent field map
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
        private const val FIELD_NPC_TYPE = 18

        /**
         * Only codes 2–9 have names; any other code returns null, which makes mapViewsState throw.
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

        /**
         * Attack and Reloading depend on the gun, for example Attack with "shotgun" gives
         * "shoot_shotgun"; an unknown gun falls back to "idle".
         */
        private fun getState(state: State, gunType: String): String {
            return when (state) {
                is State.IDLE -> "idle"
                is State.Walk -> "walk"
                is State.Reloading -> {
                    when (gunType) {
                        "pistol" -> "reload_pistol"
                        "machine_gun" -> "reload_automate"
                        "shotgun" -> "reload_shotgun"
                        else -> "idle"
                    }
                }

                is State.Attack -> {
                    when (gunType) {
                        "pistol" -> "shoot_pistol"
                        "machine_gun" -> "shoot_automate"
                        "shotgun" -> "shoot_shotgun"
                        else -> "idle"
                    }
                }

                is State.Sitting -> "sitting"
                is State.PlayOnGuitar -> "guitar"
                is State.Dead -> "dead"
                else -> ""
            }
        }

        /**
         * Example: Walk with direction code 3 gives "root.walk.right".
         */
        private fun mapViewsState(state: State, gunType: String, direction: Float): String {
            val dir = Position.detectNapravlenie(direction)
            val stateStr = getState(state, gunType)
            val dir2 = whatIsDirection(dir) ?: throw Exception("Direction not found: $dir")
            return "root.$stateStr.$dir2"
        }
    }
}
