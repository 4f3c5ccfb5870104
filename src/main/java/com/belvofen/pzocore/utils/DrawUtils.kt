/*
 * Builds solid-colour drawables from cached one-pixel textures and draws arc outlines through a
 * ShapeRenderer. generateDrawableColor calls generatePixmapColor for the pixel, uploads it once
 * per packed colour and then reuses that texture. strokeArc writes vertices and colours straight
 * into the renderer's immediate-mode renderer, six per segment, so the ShapeRenderer must already
 * be begun.
 */
package com.belvofen.pzocore.utils

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import kotlin.math.abs

object DrawUtils {

    /**
     * Keyed by Color.toIntBits, so colours that pack to the same bits share one Texture; each
     * cached Texture is shared by every drawable built from it.
     */
    private val colorTextureCache = LinkedHashMap<Int, Texture>()

    fun generateDrawableColor(color: Color): TextureRegionDrawable {
        val key = color.toIntBits()
        val texture = colorTextureCache.getOrPut(key) {
            val pixmap = generatePixmapColor(color)
            val created = Texture(pixmap)
            // The pixels are already uploaded into the Texture, so the CPU-side pixmap can be
            // freed.
            pixmap.dispose()
            created
        }
        // A new drawable and region are made on each call, but they wrap the cached Texture.
        return TextureRegionDrawable(TextureRegion(texture))
    }

    /**
     * The caller owns the returned Pixmap and must dispose it, as generateDrawableColor does after
     * uploading.
     */
    fun generatePixmapColor(color: Color): Pixmap {
        val bgPixmap = Pixmap(1, 1, Pixmap.Format.RGBA8888)
        bgPixmap.setColor(color.r, color.g, color.b, color.a)
        bgPixmap.fill()
        return bgPixmap
    }

    fun ShapeRenderer.strokeArc(
        strokeWidth: Float,
        x: Float,
        y: Float,
        radius: Float,
        start: Float,
        degrees: Float,
        sampling: Float = 2f,
        color: Color,
        heightDefuse: Float = 1f
    ) {
        // The segment count grows with the cube root of the radius and with the fraction of a full
        // turn. For example, radius 64, 180 degrees and sampling 2 give 6 × 4 × 0.5 × 2 = 24
        // segments. If the product truncates to 0, for example with a tiny radius or angle,
        // nothing is drawn.
        val numSegments = (6 * Math.cbrt(radius.toDouble()) * (abs(degrees) / 360f) * sampling).toInt()

        // The colour is packed once and reused for every vertex.
        val cornerColor = color.toFloatBits()

        // Each segment is a quad between angles i and i+1, on the outer circle (radius) and the
        // inner one (radius − strokeWidth). It is emitted as triangles (1,3,2) and (3,2,4), and
        // heightDefuse scales y to squash the arc into an ellipse.
        for (i in 0 until numSegments) {
            val x1 = radius * MathUtils.cosDeg(start + (degrees / numSegments * i))
            val y1 = radius * MathUtils.sinDeg(start + (degrees / numSegments * i)) * heightDefuse
            val x2 = (radius - strokeWidth) * MathUtils.cosDeg(start + (degrees / numSegments * i))
            val y2 = (radius - strokeWidth) * MathUtils.sinDeg(start + (degrees / numSegments * i)) * heightDefuse
            val x3 = radius * MathUtils.cosDeg(start + (degrees / numSegments * (i + 1)))
            val y3 = radius * MathUtils.sinDeg(start + (degrees / numSegments * (i + 1))) * heightDefuse
            val x4 = (radius - strokeWidth) * MathUtils.cosDeg(start + (degrees / numSegments * (i + 1)))
            val y4 = (radius - strokeWidth) * MathUtils.sinDeg(start + (degrees / numSegments * (i + 1))) * heightDefuse

            renderer.color(cornerColor)
            renderer.vertex(x + x1, y + y1, 0f)
            renderer.color(cornerColor)
            renderer.vertex(x + x3, y + y3, 0f)
            renderer.color(cornerColor)
            renderer.vertex(x + x2, y + y2, 0f)

            renderer.color(cornerColor)
            renderer.vertex(x + x3, y + y3, 0f)
            renderer.color(cornerColor)
            renderer.vertex(x + x2, y + y2, 0f)
            renderer.color(cornerColor)
            renderer.vertex(x + x4, y + y4, 0f)
        }
    }

}
