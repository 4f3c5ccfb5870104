/*
 * Animates a map object with a libGDX Animation built from indices into a fixed frame array, as
 * chosen by the last state passed to setState. setState copies that state's padding, position and
 * visibility into the base view and can rewind the clock. act advances stateTime, and draw picks
 * the key frame for that time, crops it by bottomPos and centres it on x.
 */
package com.belvofen.pzocore.ui.views

import com.badlogic.gdx.graphics.g2d.Animation
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.utils.Array
import com.belvofen.pzoresources.PzoObject

class MapObjectAnimationView(
    val animationFrames: kotlin.Array<TextureRegion>,
    drawType: PzoObject.DrawType,
    x: () -> Float,
    y: () -> Float,
    scale: () -> Float = { 1f },
) : MapObjectView(x, y, scale) {
    // Until setState runs, this single-frame animation shows frame 0, so draw already works right
    // after construction.
    private var animation = Animation<TextureRegion>(0f, animationFrames[0])

    var beforeState: PzoObject.State.Animation? = null
    var currentState: PzoObject.State.Animation? = null
    var stateTime = 0f

    init {
        height = animationFrames[0].regionHeight.toFloat()
        width = animationFrames[0].regionWidth.toFloat()
        this.drawType = drawType
    }

    fun setState(state: PzoObject.State.Animation, resetState: Boolean) {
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

        val frames = Array<TextureRegion>()
        // Each value in state.frames is an index into animationFrames, and an index outside that
        // array throws.
        state.frames.forEach { frames.add(animationFrames[it.toInt()]) }
        // speed is handed to libGDX as the duration of each frame.
        animation = Animation(currentState?.speed ?: 0f, frames)

        isVisible = currentState?.isVisible ?: true

        if (resetState) stateTime = 0f
    }

    override fun act(delta: Float) {
        stateTime += delta
    }

    override fun draw(batch: Batch?) {
        if (!isVisible) return

        val loop = currentState?.loop ?: true
        val frame = animation.getKeyFrame(stateTime, loop)
        val newFrame = TextureRegion(frame)
        // Cuts bottomPos, truncated, off the region height. For example, bottomPos 10.7 removes 10
        // pixel rows, and the sprite below is raised by 5.
        newFrame.setRegion(frame.regionX, frame.regionY, frame.regionWidth, frame.regionHeight - bottomPos.toInt())

        val sprite = Sprite(newFrame)
        val s = scale
        sprite.setSize(width * s, height * s)
        sprite.setOrigin(s * width / 2, 0f)
        sprite.setPosition(
            x + padding.x - s * width / 2,
            y + padding.y + alignY + bottomPos.toInt() / 2f
        )
        sprite.draw(batch)
    }
}
