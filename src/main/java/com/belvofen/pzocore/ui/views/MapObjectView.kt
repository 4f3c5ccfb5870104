/*
 * Holds the placement that map object views share. x, y and scale are read from providers on every
 * access, and subclasses then offset them by position, padding and alignment when they draw.
 */
package com.belvofen.pzocore.ui.views

import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.utils.Align
import com.belvofen.pzoresources.PzoObject

abstract class MapObjectView(
    x: () -> Float,
    y: () -> Float,
    scale: () -> Float = { 1f },
) {
    private val xProvider = x
    private val yProvider = y
    private val scaleProvider = scale

    val padding = PzoObject.Padding(0, 0)
    val position = PzoObject.Position(0, 0)

    val scale: Float get() = scaleProvider()

    var drawType: PzoObject.DrawType = PzoObject.DrawType.Diffuse
    var align = Align.bottom
    var bottomPos = 0f

    // This is re-evaluated on each read, so the view follows whatever the provider returns without
    // being told to move.
    val x: Float
        get() = xProvider() + position.x

    val y: Float
        get() = yProvider() + position.y

    val alignX: Float
        get() {
            return when {
                align and Align.right != 0 -> -width
                align and Align.left != 0 -> 0f
                else -> -width / 2f
            }
        }

    val alignY: Float
        get() {
            // Top wins over bottom when both bits are set. For example, Align.center sets neither,
            // giving -height/2.
            return when {
                align and Align.top != 0 -> -height
                align and Align.bottom != 0 -> 0f
                else -> -height / 2f
            }
        }

    open fun sortDepthY(): Float {
        return this.y + bottomPos
    }

    var width = 0f
    var height = 0f

    var isVisible = false

    abstract fun draw(batch: Batch?)
    abstract fun act(delta: Float)
}
