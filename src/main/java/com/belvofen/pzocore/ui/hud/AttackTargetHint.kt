/*
 * Draws an attack-target icon centred horizontally on a map object and 55 units above its
 * position, and reports the object's coordinates and the icon's size as the widget bounds.
 * setTarget swaps or clears the object; with null the bounds fall back to the origin and no icon
 * is drawn. The icon is drawn only into a SpriteBatch, and children are drawn afterwards by the
 * superclass.
 */
package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup
import com.belvofen.pzocore.entities.MapObject

class AttackTargetHint : WidgetGroup() {

    private var targetObj: MapObject? = null
    private val targetIcon = Texture("ui/target_attack.png")

    fun setTarget(target: MapObject?) {
        targetObj = target
    }

    override fun act(delta: Float) {
        super.act(delta)
    }

    override fun getX(): Float {
        return if (targetObj == null) 0f else targetObj!!.x
    }

    override fun getY(): Float {
        return if (targetObj == null) 0f else targetObj!!.y
    }

    override fun getWidth(): Float {
        return targetIcon.width.toFloat()
    }

    override fun getHeight(): Float {
        return targetIcon.height.toFloat()
    }

    override fun draw(batch: Batch?, parentAlpha: Float) {
        if (targetObj != null && batch is SpriteBatch) {
            val w = targetIcon.width.toFloat()
            val h = targetIcon.height.toFloat()
            batch.draw(
                targetIcon,
                targetObj!!.x - w / 2f,
                targetObj!!.y + 55f,
                w,
                h,
            )
        }
        super.draw(batch, parentAlpha)
    }
}
