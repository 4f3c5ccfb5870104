/*
 * Draws short text with a single reused Label, either left-anchored, horizontally centered above a
 * point, or centered in both directions, and can also measure text width. Every draw method
 * returns silently unless the batch is between begin and end. Text and color left by one call
 * persist until the next call sets them.
 */
package com.belvofen.pzocore.ui.drawers

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin

class NameDrawer(skin: Skin) {

    /**
     * Shared by all methods. getWidth also replaces its text.
     */
    var nameLabel = Label("", skin)

    /**
     * pack sizes the label to the text's preferred size at the current font scale, so the width
     * reflects that scale.
     */
    fun getWidth(text: String): Float {
        nameLabel.setText(text)
        nameLabel.pack()
        return nameLabel.width
    }

    fun drawLeft(spriteBatch: SpriteBatch, text: String, color: Color, leftX: Float, y: Float) {
        if (!spriteBatch.isDrawing) return
        nameLabel.setText(text)
        nameLabel.pack()
        nameLabel.setPosition(leftX, y)
        nameLabel.setColor(color)
        nameLabel.draw(spriteBatch, 1f)
    }

    /**
     * x is the horizontal center and y is the bottom edge.
     */
    fun draw(spriteBatch: SpriteBatch, name: String, color: Color, x: Float, y: Float) {
        if (!spriteBatch.isDrawing) return
        nameLabel.setText(name)
        nameLabel.pack()
        nameLabel.setPosition(x - nameLabel.width / 2, y)
        nameLabel.setColor(color)
        nameLabel.draw(spriteBatch, 1f)
    }

    fun drawCentered(
        spriteBatch: SpriteBatch,
        text: String,
        color: Color,
        centerX: Float,
        centerY: Float,
        fontScale: Float = 1f,
    ) {
        if (!spriteBatch.isDrawing) return
        // Saves the current scale so it can be restored, leaving other methods unaffected by
        // fontScale.
        val sx = nameLabel.fontScaleX
        val sy = nameLabel.fontScaleY
        nameLabel.setFontScale(fontScale)
        nameLabel.setText(text)
        nameLabel.pack()
        nameLabel.setPosition(centerX - nameLabel.width / 2f, centerY - nameLabel.height / 2f)
        nameLabel.setColor(color)
        nameLabel.draw(spriteBatch, 1f)
        nameLabel.setFontScale(sx, sy)
    }
}
