/*
 * Gives a menu item hover feedback and click dispatch. Entering shows its background, shadow and
 * selection images and darkens the label. Exiting hides them and restores a light label. A click
 * runs the item's onClick.
 */
package com.belvofen.pzocore.screens

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener

class MenuItemListener(private val item: MenuScreen.MenuItem) : ClickListener() {
    override fun clicked(event: InputEvent, x: Float, y: Float) {
        // The item's action runs before the base click bookkeeping.
        item.onClick.invoke()
        super.clicked(event, x, y)
    }

    override fun enter(event: InputEvent?, x: Float, y: Float, pointer: Int, fromActor: Actor?) {
        item.idleBg.isVisible = true
        item.selShadow.isVisible = true
        item.sel.isVisible = true
        // Danger items darken to a reddish tone, and others to near-black.
        item.label.color = if (item.danger) {
            Color(0.25f, 0.10f, 0.08f, 1f)
        } else {
            Color(0.10f, 0.10f, 0.10f, 1f)
        }
        super.enter(event, x, y, pointer, fromActor)
    }

    override fun exit(event: InputEvent?, x: Float, y: Float, pointer: Int, toActor: Actor?) {
        item.idleBg.isVisible = false
        item.selShadow.isVisible = false
        item.sel.isVisible = false
        // Idle colours are pale red for danger items and pale green otherwise, both at 0.95 alpha.
        item.label.color = if (item.danger) {
            Color(0.92f, 0.65f, 0.60f, 0.95f)
        } else {
            Color(0.72f, 0.88f, 0.72f, 0.95f)
        }
        super.exit(event, x, y, pointer, toActor)
    }
}
