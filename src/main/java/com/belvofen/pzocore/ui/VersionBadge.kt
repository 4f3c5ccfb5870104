/*
 * Builds a non-touchable badge group with three stacked labels: a kicker, the client version and
 * the build code, laid over a generated gradient background. create packs the labels to learn
 * their sizes, adds padding and asks badgeDrawable for a background of that whole-pixel size.
 * Textures are cached per (width, height) and kept for the life of the object.
 */
package com.belvofen.pzocore.ui

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.belvofen.pzocore.utils.Util

/** Плашка версии: тёмный градиентный фон с зелёной рамкой. */
object VersionBadge {

    /**
     * Each distinct badge size adds one entry, and none are removed.
     */
    private val textures = HashMap<Pair<Int, Int>, Texture>()

    fun create(skin: Skin): Group {
        val kicker = Label("ВЕРСИЯ", skin).apply {
            setColor(Color(0.52f, 0.70f, 0.56f, 0.90f))
            setFontScale(0.52f)
            setAlignment(Align.left)
        }
        val versionLabel = Label(Util.clientVersionLabel, skin).apply {
            setColor(Color(0.84f, 0.97f, 0.86f, 0.98f))
            setFontScale(0.82f)
            setAlignment(Align.left)
        }
        val buildLabel = Label("сборка ${Util.clientVersionCode}", skin).apply {
            setColor(Color(0.48f, 0.62f, 0.52f, 0.75f))
            setFontScale(0.48f)
            setAlignment(Align.left)
        }

        val padX = 16f
        val padY = 11f
        val gap1 = 3f
        val gap2 = 4f
        kicker.pack()
        versionLabel.pack()
        buildLabel.pack()

        // Example: label widths of 60, 90 and 50 with heights 10, 16 and 9 give innerW 90 and w
        // 122, and innerH 10+3+16+4+9 = 42 and h 64.
        val innerW = maxOf(kicker.width, versionLabel.width, buildLabel.width)
        val innerH = kicker.height + gap1 + versionLabel.height + gap2 + buildLabel.height
        val w = innerW + padX * 2
        val h = innerH + padY * 2

        // The texture size truncates w and h to whole pixels, while the group keeps the float
        // size, so the image may stretch by less than one pixel.
        val background = Image(badgeDrawable(w.toInt(), h.toInt()))
        return Group().apply {
            touchable = Touchable.disabled
            setSize(w, h)
            background.setSize(w, h)
            addActor(background)

            // Stage y grows upward, so the build line goes at the bottom and the kicker on top.
            var y = padY
            buildLabel.setPosition(padX, y)
            addActor(buildLabel)
            y += buildLabel.height + gap2
            versionLabel.setPosition(padX, y)
            addActor(versionLabel)
            y += versionLabel.height + gap1
            kicker.setPosition(padX, y)
            addActor(kicker)
        }
    }

    /** Вертикальный градиент с однопиксельной рамкой. */
    private fun badgeDrawable(w: Int, h: Int): TextureRegionDrawable {
        textures[w to h]?.let { return TextureRegionDrawable(TextureRegion(it)) }
        val pm = Pixmap(w, h, Pixmap.Format.RGBA8888)
        for (y in 0 until h) {
            // t runs from 0 on row 0 to 1 on the last row, so k fades from 1 to 0.72. With h = 64,
            // row 63 is 28% darker. When h is 1, t is 0, which avoids dividing by zero.
            val t = if (h <= 1) 0f else y.toFloat() / (h - 1)
            val k = 1f - t * 0.28f
            pm.setColor(0.035f * k, 0.075f * k, 0.045f * k, 0.91f)
            pm.drawLine(0, y, w - 1, y)
        }
        pm.setColor(0.18f, 0.48f, 0.24f, 0.88f)
        for (x in 0 until w) {
            pm.drawPixel(x, 0)
            pm.drawPixel(x, h - 1)
        }
        for (y in 0 until h) {
            pm.drawPixel(0, y)
            pm.drawPixel(w - 1, y)
        }
        pm.setColor(0.42f, 0.82f, 0.50f, 0.22f)
        // A faint highlight on row h-3, two rows inside the bottom border and two pixels in from
        // each side.
        pm.drawLine(2, h - 3, w - 3, h - 3)
        val tex = Texture(pm)
        pm.dispose()
        tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        textures[w to h] = tex
        return TextureRegionDrawable(TextureRegion(tex))
    }
}
