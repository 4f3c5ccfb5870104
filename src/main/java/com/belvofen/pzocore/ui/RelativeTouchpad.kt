/*
 * A Touchpad that, on touch-down, jumps so that its centre sits under the finger, then returns to
 * its earlier position on release.
 */
package com.belvofen.pzocore.ui

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad

class RelativeTouchpad(deadZoneRadius: Float, skin: Skin?) : Touchpad(deadZoneRadius, skin) {

    init {
        this.addListener(object : InputListener() {
            // The pad's position before the current touch, restored in touchUp.
            var oldX: Float = 0f
            var oldY: Float = 0f

            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                oldX = this@RelativeTouchpad.x
                oldY = this@RelativeTouchpad.y

                // Local coordinates are relative to the pad, so this centres it on the touch. For
                // a 200×200 pad at (100, 100) touched at local (30, 150), it moves to (30, 150).
                this@RelativeTouchpad.x += x - this@RelativeTouchpad.width / 2
                this@RelativeTouchpad.y += y - this@RelativeTouchpad.height / 2

                // Lays the pad out again at once after the move.
                this@RelativeTouchpad.layout()
                return true
            }

            override fun touchUp(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int) {
                this@RelativeTouchpad.x = oldX
                this@RelativeTouchpad.y = oldY
            }

            override fun touchDragged(event: InputEvent, x: Float, y: Float, pointer: Int) {

            }
        })
    }
}
