/*
 * Draws a player's level as a dark coin-shaped disc with the number centered on it, in one of two
 * ways. In the world, concentric ShapeRenderer circles form the disc and the number is drawn
 * afterwards through a SpriteBatch. In the HUD, a pixmap-generated texture forms the disc; it is
 * built once and cached in the companion object, so all instances share it. Both paths draw the
 * number with one reused Label: four stroke-colored copies offset by one unit, then the
 * fill-colored copy on top.
 */
package com.belvofen.pzocore.ui.drawers

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.utils.Align

/**
 * Кружок уровня: тёмная монета с центрированным числом.
 */
class LevelBadgeDrawer(private val skin: Skin) {

    /**
     * One label serves every draw. Text, scale, size, position and color are overwritten on each
     * call, and scale and color are reset afterwards.
     */
    private val levelLabel = Label("", skin).apply { setAlignment(Align.center) }

    /**
     * Lazy, so the texture is only requested on the first HUD draw, when a GL context exists.
     */
    private val hudTexRegion: TextureRegion by lazy { TextureRegion(hudBadgeTexture()) }

    /**
     * Paints a dark rim at radius+1.4, a lighter ring at radius+0.45, a dark face at radius-0.55
     * and a translucent highlight offset up and right. Because it calls begin and end itself, the
     * renderer must not already be active.
     */
    fun drawWorldBackground(shapeRenderer: ShapeRenderer, cx: Float, cy: Float, radius: Float) {
        val seg = 40
        shapeRenderer.begin(ShapeType.Filled)
        shapeRenderer.color.set(0.05f, 0.045f, 0.04f, 1f)
        shapeRenderer.circle(cx, cy, radius + 1.4f, seg)
        shapeRenderer.color.set(0.40f, 0.34f, 0.21f, 1f)
        shapeRenderer.circle(cx, cy, radius + 0.45f, seg)
        shapeRenderer.color.set(0.15f, 0.13f, 0.10f, 1f)
        shapeRenderer.circle(cx, cy, radius - 0.55f, seg)
        shapeRenderer.color.set(0.24f, 0.21f, 0.15f, 0.42f)
        shapeRenderer.circle(cx + radius * 0.18f, cy + radius * 0.28f, radius * 0.28f, seg)
        shapeRenderer.end()
    }

    fun drawWorldLevel(spriteBatch: SpriteBatch, level: Int, cx: Float, cy: Float, radius: Float, fill: Color, stroke: Color) {
        // Clamping keeps the text to one to three digits, so 0 shows as "1" and 1500 shows as
        // "999".
        val text = level.coerceIn(1, 999).toString()
        val box = radius * 2f
        // Longer numbers get a smaller base scale so they fit the disc: one digit uses 0.62, two
        // digits 0.54 and three digits 0.48.
        val base = when (text.length) {
            2 -> 0.54f
            3 -> 0.48f
            else -> 0.62f
        }
        drawLevelLabelCentered(spriteBatch, text, cx, cy, box, base, fill, stroke)
    }

    /**
     * Draws the texture as a size×size square centered on the point. The batch color is forced to
     * white before and after, so the badge and later sprites are untinted.
     */
    fun drawHudBadge(spriteBatch: SpriteBatch, level: Int, centerX: Float, centerY: Float, size: Float, fill: Color, stroke: Color) {
        val half = size * 0.5f
        spriteBatch.setColor(Color.WHITE)
        spriteBatch.draw(hudTexRegion, centerX - half, centerY - half, size, size)
        val text = level.coerceIn(1, 999).toString()
        val base = when (text.length) {
            2 -> 0.54f
            3 -> 0.48f
            else -> 0.62f
        }
        drawLevelLabelCentered(spriteBatch, text, centerX, centerY, size, base, fill, stroke)
        spriteBatch.setColor(Color.WHITE)
    }

    private fun drawLevelLabelCentered(
        batch: SpriteBatch,
        text: String,
        centerX: Float,
        centerY: Float,
        boxSize: Float,
        baseFontScale: Float,
        fill: Color,
        stroke: Color,
    ) {
        val label = levelLabel
        label.setText(text)
        label.setAlignment(Align.center)
        // The box-to-reference ratio is clamped to 0.72..1.35. A 30 box gives a ratio of 1, so the
        // scale equals the base. A 60 box gives 2, clamped to 1.35, so two digits are drawn at
        // 0.54×1.35 = 0.729.
        val scale = baseFontScale * (boxSize / LABEL_BOX_REF).coerceIn(0.72f, 1.35f)
        label.setFontScale(scale)
        // With center alignment, sizing the label to the badge's square centers the text on the
        // badge.
        label.setSize(boxSize, boxSize)
        val left = centerX - boxSize * 0.5f
        val bottom = centerY - boxSize * 0.5f
        // The outline offset stays one unit whatever the font scale.
        val o = 1f
        label.setColor(stroke)
        label.setPosition(left - o, bottom)
        label.draw(batch, 1f)
        label.setPosition(left + o, bottom)
        label.draw(batch, 1f)
        label.setPosition(left, bottom - o)
        label.draw(batch, 1f)
        label.setPosition(left, bottom + o)
        label.draw(batch, 1f)
        label.setColor(fill)
        label.setPosition(left, bottom)
        label.draw(batch, 1f)
        // Resets the shared label so its scale and color do not carry over into the next call.
        label.setFontScale(1f)
        label.setColor(Color.WHITE)
    }

    companion object {
        const val WORLD_RADIUS = 15f
        /**
         * The box size at which font scaling is neutral, which is twice WORLD_RADIUS.
         */
        private const val LABEL_BOX_REF = 30f

        /**
         * The width one badge occupies: its diameter plus 6, so radius 15 gives 36.
         */
        fun horizontalSpace(radius: Float): Float = radius * 2f + 6f

        private var hudBadgeTexture: Texture? = null

        /**
         * Builds a 48-pixel pixmap cleared to transparent, fills circles of radius 23, 20 and 17
         * plus a radius-6 highlight offset by (5,6), then uploads it. The pixmap is disposed once
         * the Texture exists. Later calls return the cached texture.
         */
        fun hudBadgeTexture(): Texture {
            hudBadgeTexture?.let { return it }
            val s = 48
            val c = s / 2
            val pm = Pixmap(s, s, Pixmap.Format.RGBA8888)
            pm.setColor(0f, 0f, 0f, 0f)
            pm.fill()
            pm.setColor(0.42f, 0.36f, 0.22f, 1f)
            pm.fillCircle(c, c, c - 1)
            pm.setColor(0.17f, 0.14f, 0.11f, 1f)
            pm.fillCircle(c, c, c - 4)
            pm.setColor(0.11f, 0.09f, 0.07f, 1f)
            pm.fillCircle(c, c, c - 7)
            pm.setColor(0.26f, 0.22f, 0.16f, 0.50f)
            pm.fillCircle(c + 5, c + 6, 6)
            val tex = Texture(pm)
            pm.dispose()
            hudBadgeTexture = tex
            return tex
        }
    }
}
