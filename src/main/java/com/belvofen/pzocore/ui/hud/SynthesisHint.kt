/*
 * Draws the fixed hint label centred above a point set through setShow, but only while show is
 * true.
 */
package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup

class SynthesisHint(skin: Skin) : WidgetGroup() {
    private val label = Label("Синтез артефактов", skin).apply {
        setFontScale(0.82f)
        pack()
    }
    var show = false

    var worldX = 0f
    var worldY = 0f

    fun setShow(show: Boolean, worldX: Float, worldY: Float) {
        this.show = show
        this.worldX = worldX
        this.worldY = worldY
    }

    override fun draw(batch: Batch?, parentAlpha: Float) {
        if (show && batch != null) {
            val yOffset = 32f + 8f
            // The label is centred on worldX and raised 40 units above worldY. Both values are
            // used as given, so they must be in the batch's current coordinate space.
            label.setPosition(worldX - label.width / 2f, worldY + yOffset)
            label.draw(batch, parentAlpha)
        }
        // The label is never added as a child of this group, so it is drawn by hand above and is
        // not part of the children that super.draw renders.
        super.draw(batch, parentAlpha)
    }
}
