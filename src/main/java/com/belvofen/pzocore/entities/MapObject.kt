/*
 * Gives a map entity a set of drawable views, built from its resource object's media and looked up
 * by media id. Assigning the resource object rebuilds that set. The views read the object's
 * position and scale through lambdas each time, so they follow the entity as it moves.
 * setViewsState hides every view, then applies the state's entries to the views they name,
 * borrowing the walk state at a faster speed when a run state has none. Subclasses supply id and
 * position and may override the hooks for acting, overlay drawing, syncing and targeting.
 */
package com.belvofen.pzocore.entities

import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.belvofen.pzocore.importers.ResourceLoader
import com.belvofen.pzocore.ui.drawers.Drawers
import com.belvofen.pzocore.ui.views.MapObjectAnimationView
import com.belvofen.pzocore.ui.views.MapObjectTextureView
import com.belvofen.pzocore.ui.views.MapObjectView
import com.belvofen.pzoresources.PzoObject

abstract class MapObject(
    serverType: PzoObject? = null
) {
    // При смене объекта представления пересоздаются
    var obj: PzoObject? = serverType
        set(value) {
            field = value
            // A null obj yields an empty map, and any visibility set earlier through setViewsState
            // is lost with the old views.
            views = readObjViews()
        }
    var nonce: Int = 0
    open val dialogId: String? get() = null
    /**
     * Declared after obj, so the initial build already sees the constructor's serverType.
     */
    var views = readObjViews()

    val around: HashSet<MapObject> = hashSetOf()

    abstract val id: Int
    abstract var x: Float
    abstract var y: Float
    open fun act(delta: Float) {}
    /**
     * Media that are neither textures nor animations get no view, and a repeated id keeps the last
     * view built for it.
     */
    private fun readObjViews(): HashMap<String, MapObjectView> {
        val views = HashMap<String, MapObjectView>()
        obj?.media?.forEach { (id, media) ->
            if (media is PzoObject.Media.Texture) {
                val texture = ResourceLoader.loadTexture(media.file)
                views[id] = MapObjectTextureView(
                    texture = texture,
                    drawType = media.drawType,
                    x = { x },
                    y = { y },
                    scale = { scale }
                )
            } else if (media is PzoObject.Media.Animation) {
                val animation = ResourceLoader.loadAnimation(media.file, media.columns, media.rows)
                views[id] = MapObjectAnimationView(
                    animationFrames = animation,
                    drawType = media.drawType,
                    x = { x },
                    y = { y },
                    scale = { scale }
                )
            }
        }
        return views
    }

    open fun overlayDraw(spriteBatch: SpriteBatch, shapeRenderer: ShapeRenderer, drawers: Drawers) {}
    fun setViewsState(state: String, active: Boolean) {
        // Hiding everything first means only views named by the new state's entries can end up
        // visible.
        views.forEach { (k, v) -> v.isVisible = false }

        val objName = obj?.name

        // Если для run-состояния нет анимаций, используем walk анимацию с другой скоростью
        val normalStates = obj?.states
        // For example, "root.run.left" with a missing or empty entry becomes "root.walk.left",
        // while any other state, or a run state with entries, is used unchanged.
        val stateToUse = if (normalStates?.get(state).isNullOrEmpty() && state.startsWith("root.run.")) {
            // Для run состояния используем walk анимацию
            val playerStateName = state.substring("root.run.".length)
            val walkState = "root.walk.$playerStateName"
            walkState
        } else {
            state
        }
        // Same test as for stateToUse, so it is true exactly when the walk state stands in for the
        // run state.
        val useWalkAsRun = normalStates?.get(state).isNullOrEmpty() && state.startsWith("root.run.")
        
        // Если используем walk анимацию для run, создаем копию анимации с изменённой скоростью
        val anims = if (useWalkAsRun) {
            // Only Animation entries get the fixed 0.06f speed; other fields and Texture entries
            // are copied across unchanged.
            val walkAnims = obj?.states?.get(stateToUse)
            walkAnims?.map { anim ->
                when (anim) {
                    is PzoObject.State.Animation -> {
                        // Создаем новый Animation объект с изменённой скоростью
                        PzoObject.State.Animation(
                            media = anim.media,
                            frames = anim.frames,
                            speed = 0.06f,  // Скорость для run анимации
                            position = anim.position,
                            padding = anim.padding,
                            zIndex = anim.zIndex,
                            isVisible = anim.isVisible,
                            loop = anim.loop
                        )
                    }
                    else -> anim
                }
            }
        } else {
            obj?.states?.get(stateToUse)
        }

        if (objName == "unknown_art_signal") {
        }

        // Entries whose media id has no view are skipped, and a view found for an entry must be of
        // the matching kind, or the cast throws.
        anims?.forEach {
            when (it) {
                is PzoObject.State.Texture -> {
                    val view = views[it.media]
                    if (objName == "unknown_art_signal") {
                    }
                    if (view != null) {
                        (view as MapObjectTextureView).setState(it, active)
                    }
                }

                is PzoObject.State.Animation -> {
                    val view = views[it.media]
                    if (objName == "unknown_art_signal") {
                    }
                    if (view != null) {
                        (view as MapObjectAnimationView).setState(it, active)
                    }
                }
            }
        }
    }

    data class AABB(val x: Float, val y: Float, val width: Float, val height: Float)

    open val isAttackTarget: Boolean get() = false
    open val isTakeTarget: Boolean get() = false
    /**
     * Converts each box from the resource object to floats, giving an empty list when obj is null.
     */
    open val aABB: List<AABB> get() = obj?.aabb?.map { AABB(it.x.toFloat(), it.y.toFloat(), it.width.toFloat(), it.height.toFloat()) } ?: emptyList()
    /**
     * Both width and height are 0 while no resource object is set.
     */
    val width: Int get() = obj?.width ?: 0
    val height: Int get() = obj?.height ?: 0
    open val scale get() = 1f

    open fun sync(fields: Map<Int, Any>) {}
}
