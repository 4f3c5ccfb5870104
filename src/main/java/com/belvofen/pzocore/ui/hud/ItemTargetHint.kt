/*
 * Draws a text hint above a map object. setTarget chooses the text and font scale from the
 * object's type. The position getters follow the target, and the size getters follow the label.
 * Each frame, draw centres the label horizontally over the target, and containers get a smaller
 * offset. The label is drawn by hand, not as a child of the group.
 */
package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup
import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.mapobjects.Korobka
import com.belvofen.pzocore.mapobjects.SpawnerLootBox
import com.belvofen.pzocore.mapobjects.StashBox

class ItemTargetHint(skin: Skin) : WidgetGroup() {

    private val label = Label("", skin)

    private var targetObj: MapObject? = null

    fun setTarget(target: MapObject?) {
        targetObj = target

        // A null target hides the hint, because draw skips when targetObj is null. The label keeps
        // its last text.
        if (target == null) return

        // Any other map object type still becomes the target but keeps the previous label text and
        // scale.
        if (target is Korobka) {
            label.setFontScale(1f)
            label.setText(target.item.template.name)
            // pack resizes the label to its new text, so getWidth and getHeight report the current
            // size.
            label.pack()
        } else if (target is SpawnerLootBox) {
            label.setFontScale(CONTAINER_FONT_SCALE)
            label.setText("Короб")
            label.pack()
        } else if (target is StashBox) {
            label.setFontScale(CONTAINER_FONT_SCALE)
            label.setText("ТАЙНИК")
            label.pack()
        }
    }

    override fun act(delta: Float) {
        super.act(delta)
    }

    /**
     * Position comes from the target rather than from the actor's own fields. With no target, it
     * reports 0.
     */
    override fun getX(): Float {
        return targetObj?.x ?: 0f
    }

    override fun getY(): Float {
        return targetObj?.y ?: 0f
    }

    override fun getWidth(): Float {
        return label.width
    }

    override fun getHeight(): Float {
        return label.height
    }

    override fun draw(batch: Batch?, parentAlpha: Float) {
        targetObj?.let { obj ->
            val yOffset = if (obj is SpawnerLootBox || obj is StashBox) CONTAINER_LABEL_Y_OFFSET else DEFAULT_LABEL_Y_OFFSET
            // For a label 100 wide over an object at (300, 200), the label goes to (250, 258), or
            // to (250, 240) for a loot box or stash box.
            label.setPosition(
                obj.x - label.width / 2f,
                obj.y + yOffset
            )

            label.draw(batch, parentAlpha)
        }

        // This runs the group's normal drawing for any children. The label is not among them,
        // because it is never added as one.
        super.draw(batch, parentAlpha)
    }

    companion object {
        private const val CONTAINER_FONT_SCALE = 0.82f
        private const val DEFAULT_LABEL_Y_OFFSET = 58f
        private const val CONTAINER_LABEL_Y_OFFSET = 40f
    }
}
