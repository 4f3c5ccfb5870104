/*
 * Animates one bullet sprite flying from a shot's start point toward its end point. setBullet
 * resets state to 0 and caches the start, the unit direction, the inverse length and the sprite
 * rotation, and act adds frame time to state. draw then moves the sprite 2500 units per unit of
 * state along the direction while fading it, and stops once state passes 1 or the sprite has
 * passed the shot's end.
 */
package com.belvofen.pzocore.ui.effects

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.Sprite
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.importers.ResourceLoader
import kotlin.math.atan2
import kotlin.math.sqrt

class BulletView {

    private val texture = ResourceLoader.loadTexture("bullet.png")

    // Start point, normalized direction and inverse distance
    private var sx: Float? = null
    private var sy: Float? = null
    private var dx: Float? = null
    private var dy: Float? = null
    private var scale: Float? = null
    private var distNorm = 1f

    /**
     * Starts at 1, so a new view counts as released and draws nothing until setBullet is called.
     */
    var state = 1f

    val isReleased get() = state > 1f

    fun act(delta: Float) {
        state += delta
    }

    fun setBullet(bullet: GameState.Bullet) {
        state = 0f
        sx = bullet.sx
        sy = bullet.sy

        // Normalize direction
        val dx = bullet.ex - bullet.sx
        val dy = bullet.ey - bullet.sy
        var dist = 0f
        dist += dx * dx
        dist += dy * dy
        dist = sqrt(dist)

        scale = 1f / dist
        this.dx = dx * scale!!
        this.dy = dy * scale!!
        distNorm = (dist / 520f).coerceIn(0.45f, 1.25f)
        sprite.rotation = -Math.toDegrees(atan2(dx, dy).toDouble()).toFloat()

    }

    private val sprite = Sprite(texture)

    fun draw(batch: Batch?) {
        if (state > 1f) return

        val speed = state * 2500f
        if (scale == null) return
        // 1/scale is the shot length, so a 1000-unit shot stops drawing at state 0.4.
        if (speed > 1f / scale!!) return
        if (sx == null) return
        val sx = sx!!
        if (sy == null) return
        val sy = sy!!
        if (dx == null) return
        val dx = dx!!
        if (dy == null) return
        val dy = dy!!

        sprite.setPosition(sx + speed * dx, sy + speed * dy)
        val c = sprite.color.cpy()
        sprite.setColor(1f, 1f, 1f, ((1f - state) * (1.35f - distNorm * 0.45f)).coerceIn(0.35f, 1f))
        sprite.draw(batch)
        sprite.color = c
    }

}
