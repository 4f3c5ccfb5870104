/*
 * Draws a dialog-target icon over a map object, takes its bounds from the object's position and
 * the icon's size, and hides the icon when setTarget receives null.
 */
package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup
import com.belvofen.pzocore.entities.MapObject

class DialogTargetHint : WidgetGroup() {

    private var targetObj: MapObject? = null
    private val targetIcon = Texture("ui/target.png")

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
        // width and height resolve to the overridden getters, so the icon is centred horizontally
        // on the object's x and vertically on its top edge (y plus height).
        if (targetObj != null)
            (batch as SpriteBatch).draw(
                targetIcon,
                targetObj!!.x - width / 2,
                targetObj!!.y + targetObj!!.height - height / 2,
            )
        super.draw(batch, parentAlpha)
    }
}
