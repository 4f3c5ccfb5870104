/*
 * Draws a 60×4 bar centered on x with its bottom at y: a black frame, a dark gray 58×2 track inset
 * by one unit, and a white fill across the track's left part. It opens and closes its own filled
 * shape batch.
 */
package com.belvofen.pzocore.ui.drawers

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.glutils.ShapeRenderer

class ProgressDrawer() {

    fun draw(shapeRenderer: ShapeRenderer, x: Float, y: Float, value01: Float) {
        // Out-of-range values are clamped, so 1.5 draws full, -0.2 draws empty and 0.5 fills 29
        // units.
        val v = value01.coerceIn(0f, 1f)

        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled)

        // контур
        shapeRenderer.setColor(Color.BLACK)
        shapeRenderer.rect(x - 30f, y, 60f, 4f)

        // фон
        shapeRenderer.setColor(Color.DARK_GRAY)
        shapeRenderer.rect(x - 29f, y + 1f, 58f, 2f)

        // прогресс
        shapeRenderer.setColor(Color.WHITE)
        shapeRenderer.rect(x - 29f, y + 1f, 58f * v, 2f)

        shapeRenderer.end()
    }
}
