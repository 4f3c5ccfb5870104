/*
 * Draws rounded health bars with a ShapeRenderer as three stacked capsules: a border, an inset
 * background, and a fill whose width follows a value clamped to 0..1. draw and drawMobBar both
 * route to drawBar, which insets the background and fill by 1 unit. drawZombixMobHud adds a ringed
 * level circle to the left of the bar, plus text drawn through NameDrawer. Each public method
 * opens and ends its own ShapeRenderer pass, and drawZombixMobHud also its own SpriteBatch pass,
 * so neither may already be active when they are called.
 */
package com.belvofen.pzocore.ui.drawers

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import kotlin.math.max
import kotlin.math.min

class HealthDrawer(skin: Skin) {

    /** Полоса над фигурой игрока (мир; [x],[y] — центр полосы по X). */
    fun draw(
        shapeRenderer: ShapeRenderer,
        borderColor: Color,
        fullColor: Color,
        valueColor: Color,
        x: Float,
        y: Float,
        value: Float,
    ) {
        // x is the bar center; the bar sits 80 units above y and has a fixed 60×3 size.
        drawBar(shapeRenderer, borderColor, fullColor, valueColor, x, y + 80, value, 60f, 3f)
    }

    fun drawMobBar(
        shapeRenderer: ShapeRenderer,
        borderColor: Color,
        fullColor: Color,
        valueColor: Color,
        barX: Float,
        barY: Float,
        value: Float,
        width: Float = 70f,
        height: Float = 6f,
    ) {
        // barX is the bar's center, not its left edge, because drawBar treats it as centerX.
        drawBar(shapeRenderer, borderColor, fullColor, valueColor, barX, barY, value, width, height)
    }

    /**
     * Полоса здоровья + овальная капсула с уровнем (Zombix). Круг уровня не выходит за полосу.
     * Контекстный заголовок (например квест) рисуется горизонтально над капсулой (без поворота).
     */
    fun drawZombixMobHud(
        shapeRenderer: ShapeRenderer,
        spriteBatch: SpriteBatch,
        labelDrawer: NameDrawer,
        anchorX: Float,
        barBottomY: Float,
        levelText: String,
        hpFraction: Float,
        levelRingColor: Color,
        hpFillColor: Color = Color(0.82f, 0.14f, 0.12f, 1f),
        barWidth: Float = 74f,
        barHeight: Float = 10f,
        ringRadius: Float = 14f,
        /**
         * Зазор (px) между кругом уровня и полосой здоровья.
         * Меньше значение — ближе к “общей полосе”.
         */
        gapAfterRing: Float = 3f,
        levelFontScale: Float = 1.28f,
        /**
         * Контекстный заголовок **над** капсулой (например `>Quest<`). Пусто — не рисовать.
         */
        titleAbove: String? = null,
    ) {
        val hp = hpFraction.coerceIn(0f, 1f)
        val midY = barBottomY + barHeight / 2f

        // Ring and bar are centered together on anchorX; with the defaults the total width is 105,
        // the circle center lands at anchorX - 38.5, and the bar spans from anchorX - 21.5 to
        // anchorX + 52.5.
        val totalW = ringRadius * 2f + gapAfterRing + barWidth
        val leftX = anchorX - totalW / 2f
        val cx = leftX + ringRadius
        val barLeft = leftX + ringRadius * 2f + gapAfterRing

        // Three concentric circles centered on the bar midline: at radius 14 the colored band lies
        // between 10.6 and 12.4 inside a dark rim, and the 28-unit circle overhangs the 10-unit
        // bar above and below.
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled)
        shapeRenderer.color = Color(0.08f, 0.08f, 0.09f, 1f)
        shapeRenderer.circle(cx, midY, ringRadius, 20)
        shapeRenderer.color = levelRingColor
        shapeRenderer.circle(cx, midY, (ringRadius - 1.6f).coerceAtLeast(4f), 20)
        shapeRenderer.color = Color(0.10f, 0.09f, 0.08f, 1f)
        shapeRenderer.circle(cx, midY, (ringRadius - 3.4f).coerceAtLeast(3f), 16)

        // A 1.25-unit inset; the fill uses the same inner rectangle, so it never covers the outer
        // border.
        val border = 1.25f
        shapeRenderer.color = Color(0.12f, 0.12f, 0.12f, 1f)
        drawHorizontalCapsule(shapeRenderer, barLeft, barBottomY, barWidth, barHeight)
        shapeRenderer.color = Color(0.24f, 0.21f, 0.19f, 1f)
        drawHorizontalCapsule(shapeRenderer, barLeft + border, barBottomY + border, barWidth - 2f * border, barHeight - 2f * border)
        shapeRenderer.color = hpFillColor
        drawHorizontalCapsuleFill(shapeRenderer, barLeft + border, barBottomY + border, barWidth - 2f * border, barHeight - 2f * border, hp)
        shapeRenderer.end()

        // The shape pass ends before the batch begins, so the text is drawn over the shapes.
        spriteBatch.begin()
        if (!titleAbove.isNullOrBlank()) {
            // The title's center sits 16 units above the top of the ring.
            val titleCenterY = midY + ringRadius + 16f
            labelDrawer.drawCentered(
                spriteBatch,
                titleAbove,
                Color(1f, 0.82f, 0.38f, 1f),
                anchorX,
                titleCenterY,
                fontScale = 0.78f,
            )
        }
        // The level text is centered on the circle center.
        labelDrawer.drawCentered(spriteBatch, levelText, Color(0.96f, 0.94f, 0.90f, 1f), cx, midY, levelFontScale)
        spriteBatch.end()
    }

    private fun drawBar(
        shapeRenderer: ShapeRenderer,
        borderColor: Color,
        fullColor: Color,
        valueColor: Color,
        centerX: Float,
        bottomY: Float,
        value: Float,
        width: Float,
        height: Float,
    ) {
        val half = width / 2f
        // A 1-unit border: the background and fill are inset by it on every side.
        val border = 1f
        val left = centerX - half

        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled)
        shapeRenderer.color = borderColor
        drawHorizontalCapsule(shapeRenderer, left, bottomY, width, height)
        shapeRenderer.color = fullColor
        drawHorizontalCapsule(shapeRenderer, left + border, bottomY + border, width - 2f * border, height - 2f * border)
        shapeRenderer.color = valueColor
        drawHorizontalCapsuleFill(
            shapeRenderer,
            left + border,
            bottomY + border,
            width - 2f * border,
            height - 2f * border,
            value.coerceIn(0f, 1f),
        )
        shapeRenderer.end()
    }

    /**
     * Горизонтальная «таблетка»: прямоугольник + два полукруга.
     * [left] — левый край, [bottom] — нижний край, [width]×[height] — габариты.
     */
    private fun drawHorizontalCapsule(
        shapeRenderer: ShapeRenderer,
        left: Float,
        bottom: Float,
        width: Float,
        height: Float,
    ) {
        // Height is floored above zero and width is raised to at least the height, so a request
        // that is too narrow becomes a circle of diameter h; r is therefore h/2.
        val h = max(height, 0.001f)
        val w = max(width, h)
        val r = kotlin.math.min(h / 2f, w / 2f)
        val midY = bottom + h / 2f
        // Segment count scales at 2.2 per unit of radius, clamped to 10..32; for example, r 3
        // gives 6, which is raised to 10.
        val seg = max(10, min(32, (r * 2.2f).toInt()))
        // The middle rect spans between the two end-circle centers, so the total drawn width is w.
        shapeRenderer.rect(left + r, bottom, w - 2f * r, h)
        shapeRenderer.circle(left + r, midY, r, seg)
        shapeRenderer.circle(left + w - r, midY, r, seg)
    }

    /**
     * Заливка слева направо до [frac] от [width], тот же стиль капсулы в пределах заполненной части.
     */
    private fun drawHorizontalCapsuleFill(
        shapeRenderer: ShapeRenderer,
        left: Float,
        bottom: Float,
        width: Float,
        height: Float,
        frac: Float,
    ) {
        val f = frac.coerceIn(0f, 1f)
        // A zero or negative fraction draws nothing.
        if (f <= 0f) return
        val h = max(height, 0.001f)
        val w = max(width, h)
        val r = kotlin.math.min(h / 2f, w / 2f)
        val midY = bottom + h / 2f
        val seg = max(10, min(32, (r * 2.2f).toInt()))
        // Filled width; for example, w 72, r 2 and frac 0.5 give fw 36, a rect from left+2 to
        // left+34 with end circles at those points.
        var fw = w * f
        if (fw < 0.001f) return
        // When the fill is narrower than one full circle, a single circle of diameter fw at the
        // left edge shrinks smoothly instead of drawing a rect with negative width.
        if (fw < 2f * r) {
            val rr = min(r, fw / 2f)
            shapeRenderer.circle(left + rr, midY, rr, seg)
            return
        }
        shapeRenderer.rect(left + r, bottom, fw - 2f * r, h)
        shapeRenderer.circle(left + r, midY, r, seg)
        shapeRenderer.circle(left + fw - r, midY, r, seg)
    }
}
