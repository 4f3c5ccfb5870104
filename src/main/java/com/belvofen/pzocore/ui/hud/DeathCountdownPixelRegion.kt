/*
 * Creates a new one-by-one opaque white texture on each call and wraps it in a region, which is
 * used to draw the death countdown ring.
 */
package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion

/** Белый пиксель 1×1 для отрисовки кольца обратного отсчёта смерти. */
internal object DeathCountdownPixelRegion : () -> TextureRegion {
    override fun invoke(): TextureRegion {
        val pm = Pixmap(1, 1, Pixmap.Format.RGBA8888)
        pm.setColor(1f, 1f, 1f, 1f)
        pm.fill()
        val tex = Texture(pm)
        // The pixmap can be disposed once the texture has been built from it. The texture itself
        // is not disposed here, so each call allocates a new one.
        pm.dispose()
        return TextureRegion(tex)
    }
}
