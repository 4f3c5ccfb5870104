/*
 * Draws a map object as one fixed texture whose state changes only move, pad or hide it. setState
 * copies padding, position and visibility from a texture state into the base view, and act
 * advances stateTime. draw sizes the shared sprite by the current scale and centres it
 * horizontally on x.
 */
package com.belvofen.pzocore.ui.views

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.Sprite
import com.belvofen.pzoresources.PzoObject

class MapObjectTextureView(
    val texture: Texture,
    drawType: PzoObject.DrawType,
    x: () -> Float,
    y: () -> Float,
    scale: () -> Float = { 1f },
) : MapObjectView(x, y, scale) {
    // One sprite is reused for every draw, and its size, origin and position are reset each time
    // so that scale changes take effect.
    private val sprite = Sprite(texture)

    /**
     * Additional offset only for ordering row depth.
     */
    var depthSortBias = 0f

    var currentState: PzoObject.State.Texture? = null
    var beforeState: PzoObject.State.Texture? = null
    var stateTime = 0f

    override fun sortDepthY(): Float {
        return super.sortDepthY() + depthSortBias
    }

    init {
        height = texture.height.toFloat()
        width = texture.width.toFloat()
        this.drawType = drawType
    }

    fun setState(state: PzoObject.State.Texture, resetState: Boolean) {
        beforeState = currentState
        this.currentState = state
        currentState?.padding?.let { padding ->
            this.padding.x = padding.x
            this.padding.y = padding.y
        }
        currentState?.position?.let { position ->
            this.position.x = position.x
            this.position.y = position.y
        }
        isVisible = currentState?.isVisible ?: true
        if (resetState) stateTime = 0f
    }

    override fun draw(batch: Batch?) {
        if (!isVisible) return

        val s = scale
        sprite.setSize(width * s, height * s)
        // The origin sits at the bottom centre, so any scaling or rotation of the sprite pivots on
        // its base.
        sprite.setOrigin(s * width / 2, 0f)
        sprite.setPosition(
            x + padding.x - s * width / 2,
            y + padding.y + alignY
        )
        sprite.draw(batch)
    }

    override fun act(delta: Float) {
        stateTime += delta
    }
}
