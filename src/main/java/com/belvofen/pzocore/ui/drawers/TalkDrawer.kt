/*
 * Draws chat bubbles stacked upward from y, with the collection's last message at the bottom and
 * earlier ones above. Each message is hard-wrapped every 30 characters and drawn with a new
 * "talk"-style Label over a tiled background at 65% alpha. The batch color is restored afterwards.
 */
package com.belvofen.pzocore.ui.drawers

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin

/**
 * Чат-бабблы: последняя реплика снизу, предыдущие выше.
 */
class TalkDrawer(
    private val skin: Skin,
) {

    /**
     * chunked splits by character count, not at spaces, so words can break mid-word.
     */
    private val maxLineLen = 30
    private val padX = 10f
    private val padY = 6f
    private val gapY = 4f // отступ между пузырями
    private val bgAlpha = .65f // 65%

    fun draw(
        spriteBatch: SpriteBatch,
        textColor: Color,
        x: Float,
        y: Float,
        talks: Collection<String>,
    ) {
        if (!spriteBatch.isDrawing) return
        if (talks.isEmpty()) return

        val bg = skin.getDrawable("talk_bg_tiled")

        var cursorY = y
        // The collection's iteration order decides which message counts as the newest.
        val list = talks.toList()

        // The color is copied so that later setColor calls cannot alter the saved value.
        val oldColor = spriteBatch.color.cpy()

        // Going from last to first, with two bubbles of height 30 the last is drawn at y and the
        // first at y+34.
        for (i in list.indices.reversed()) {
            val raw = list[i]
            val wrapped = raw.chunked(maxLineLen).joinToString("\n")

            val label = Label(wrapped, skin, "talk")
            label.pack()

            // Padding is 10 on each side horizontally and 6 vertically around the label's packed
            // size.
            val bubbleW = label.width + padX * 2
            val bubbleH = label.height + padY * 2

            val bubbleX = x - bubbleW / 2
            val bubbleY = cursorY

            spriteBatch.setColor(1f, 1f, 1f, bgAlpha) // <- белый цвет с прозрачностью 65%
            bg.draw(spriteBatch, bubbleX, bubbleY, bubbleW, bubbleH)
            spriteBatch.setColor(oldColor)

            label.setPosition(
                x - label.width / 2,
                bubbleY + padY
            )
            label.draw(spriteBatch, 1f)

            cursorY += bubbleH + gapY
        }

        // на всякий случай
        spriteBatch.setColor(oldColor)
    }
}
