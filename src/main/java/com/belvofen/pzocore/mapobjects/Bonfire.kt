/*
 * Shows a fire whose position and remaining burn time come from a field map that each sync merges
 * in wholesale. It draws at a fixed 1.8 scale. While time remains, it adds a progress bar above
 * itself.
 */
package com.belvofen.pzocore.mapobjects

import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.ui.drawers.Drawers
import com.belvofen.pzoresources.PzoObject

class Bonfire(
    override val id: Int,
    val fields: HashMap<Int, Any>,
    obj: PzoObject
) : MapObject(obj) {

    init {
        setViewsState("root", true)
    }

    override var x: Float
        get()      = (fields[FIELD_X] as Number).toFloat()
        set(value) { fields[FIELD_X] = value }

    override var y: Float
        get()      = (fields[FIELD_Y] as Number).toFloat()
        set(value) { fields[FIELD_Y] = value }

    override val scale: Float
        get() = BONFIRE_SCALE

    /**
     * Every incoming key overwrites the stored one, unknown keys included, and nothing is ever
     * removed.
     */
    override fun sync(incoming: Map<Int, Any>) {
        fields.putAll(incoming)
    }

    override fun overlayDraw(spriteBatch: SpriteBatch, shapeRenderer: ShapeRenderer, drawers: Drawers) {
        val remaining = (fields[FIELD_REMAINING] as? Number)?.toFloat() ?: 0f
        if (remaining > 0f) {
            // Fraction of the 240-second burn left: 60 seconds remaining gives 0.25, and anything
            // above 240 clamps to 1.
            val progress = (remaining / BONFIRE_DURATION_SEC).coerceIn(0f, 1f)
            // Places the bar 8 units above the scaled top of the sprite.
            val barY     = y + height * scale + 8f
            drawers.progressDrawer.draw(shapeRenderer, x, barY, progress)
        }
    }

    companion object {
        const val TYPE = "Bonfire"

        private const val BONFIRE_SCALE = 1.8f

        // ── Fields ──
        private const val FIELD_STATE     = 1
        private const val FIELD_X         = 2
        private const val FIELD_Y         = 3
        private const val FIELD_REMAINING = 4  // Float, оставшееся время в секундах

        const val BONFIRE_DURATION_SEC = 240f   // full burn time (4 min)
    }
}
