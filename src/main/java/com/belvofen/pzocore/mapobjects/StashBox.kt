/*
 * Represents a stash container on the map, drawn as a fixed-size texture overlay. Its x and y
 * properties read and write the shared fields map directly, so onUpdatedState and overlayDraw
 * always work on the same coordinates. The constructor picks a view state from the object name and
 * id.
 */
package com.belvofen.pzocore.mapobjects

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.game.HasState
import com.belvofen.pzocore.ui.drawers.Drawers
import com.belvofen.pzoresources.PzoObject

class StashBox(override val id: Int, val fields: HashMap<Int, Any>, obj: PzoObject) :
    MapObject(obj), HasState<StashBox.State> {
    sealed class State {
        class IDLE(val x: Float, val y: Float) : State()
    }

    companion object {
        const val TYPE = "Stash"

        /**
         * This is held in the companion, so every StashBox shares it, and it is loaded on first
         * use by scale or overlayDraw.
         */
        private val fallbackTexture by lazy { Texture("maps/island/objects_serv/obj_stash.png") }

        private const val DRAW_SIZE = 30f

        private const val FIELD_STATE = 1
        private const val FIELD_X = 2
        private const val FIELD_Y = 3
    }

    override var x: Float
        get() = (fields[FIELD_X]!! as Number).toFloat()
        set(new) {
            fields[FIELD_X] = new
        }
    override var y: Float
        get() = (fields[FIELD_Y]!! as Number).toFloat()
        set(new) {
            fields[FIELD_Y] = new
        }

    /**
     * Both states are built from the current fields, so FIELD_X and FIELD_Y must already hold
     * Numbers, or !! throws.
     */
    override var beforeState: State = State.IDLE(x, y)
    override var currentState: State = State.IDLE(x, y)

    /**
     * The texture is scaled so that it is DRAW_SIZE wide: a 60-pixel-wide texture gives 30 / 60 =
     * 0.5.
     */
    override val scale: Float
        get() = DRAW_SIZE / fallbackTexture.width

    override val isTakeTarget: Boolean get() = true

    init {
        // Only obj_korob objects vary. An even id such as 4 (4 and 1 = 0) selects root.alt, and an
        // odd id such as 7 keeps root.
        val state = if (this.obj?.name == "obj_korob") {
            val outLeft = (id and 1) == 0
            if (outLeft) {
                "root.alt"
            } else {
                "root"
            }
        } else {
            "root"
        }
        setViewsState(state, true)
    }


    override fun onUpdatedState(beforeState: State, newState: State) {
        when (newState) {
            is State.IDLE -> {
                x = newState.x
                y = newState.y
            }
        }
    }


    override fun overlayDraw(spriteBatch: SpriteBatch, shapeRenderer: ShapeRenderer, drawers: Drawers) {
        val w = DRAW_SIZE
        val h = DRAW_SIZE
        // The box is centred on x, with y as its bottom edge, so at x = 100 it spans 85 to 115.
        val x0 = x - w / 2f
        val y0 = y
        // begin and end run only when the batch is not already drawing, so callers may invoke this
        // inside or outside an open batch.
        val wasDrawing = spriteBatch.isDrawing
        if (!wasDrawing) {
            spriteBatch.begin()
        }
        spriteBatch.draw(fallbackTexture, x0, y0, w, h)
        if (!wasDrawing) {
            spriteBatch.end()
        }
    }
}
