/*
 * A boss variant of Kaban that uses the same behavior but is drawn and hit-tested 1.5 times
 * larger. One constant drives both the sprite scale and the growth of each inherited hitbox around
 * its center. Its HUD sits higher, always shows "10" in a fixed dark red, and passes extra styling
 * values to the drawer.
 */
package com.belvofen.pzocore.mapobjects.units

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.ui.drawers.Drawers
import com.belvofen.pzoresources.PzoObject

/**
 * Кабан-босс: тот же кабан, но крупнее.
 */
class BossKaban(
    id: Int,
    fields: HashMap<Int, Any>,
    obj: PzoObject,
) : Kaban(id, fields, obj) {

    /** Масштаб спрайта. */
    override val scale: Float
        get() = BOSS_SCALE

    /** Хитбоксы увеличиваются вокруг своего центра. */
    override val aABB: List<MapObject.AABB>
        get() {
            val base = super.aABB
            // An empty list is returned as is, so a Kaban without hitboxes stays without them.
            if (base.isEmpty()) return base
            val s = BOSS_SCALE
            return base.map { aabb ->
                val nw = aabb.width * s
                val nh = aabb.height * s
                // The box keeps its center: x 10 and width 20 become width 30 at x 5, so the
                // center stays at 20. The height is handled the same way.
                MapObject.AABB(
                    aabb.x + (aabb.width - nw) / 2f,
                    aabb.y + (aabb.height - nh) / 2f,
                    nw,
                    nh,
                )
            }
        }

    override fun overlayDraw(spriteBatch: SpriteBatch, shapeRenderer: ShapeRenderer, drawers: Drawers) {
        // The HUD is not drawn once the boss is dead.
        if (currentState is Kaban.State.Dead) return
        val levelColor = Color(0.55f, 0.08f, 0.10f, 1f)
        drawers.healthDrawer.drawZombixMobHud(
            shapeRenderer,
            spriteBatch,
            drawers.labelDrawer,
            x,
            y + 100f,
            "10",
            life.life / life.maxLife,
            levelColor,
            Color(0.9f, 0.55f, 0.15f, 1f),
            98f,
            12f,
            17f,
            4f,
            1.38f,
        )
    }

    companion object{
        const val TYPE = "BossKaban"
        /**
         * Shared by scale and aABB, so the sprite and its hitboxes always grow by the same factor.
         */
        private const val BOSS_SCALE = 1.5f
    }
}
