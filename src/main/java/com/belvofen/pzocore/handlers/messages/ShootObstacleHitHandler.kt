/*
 * Shows a bullet striking an obstacle at the reported point. It spawns stone-coloured debris and
 * dust into bloodDropsPool, reusing the BloodDrop particle type, then adds one grey HitSpark at
 * the same spot.
 */
package com.belvofen.pzocore.handlers.messages

import com.badlogic.gdx.graphics.Color
import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.events.ShootObstacleHitResponseBin
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

class ShootObstacleHitHandler(private val gameState: GameState) : ResponseHandler {
    override fun process(response: BincoInterface) {
        if (response !is ShootObstacleHitResponseBin) return
        val hx = response.x
        val hy = response.y
        spawnObstacleDebris(gameState, hx, hy)
        gameState.hitSparksPool.add(
            GameState.HitSpark(hx, hy, 0.12f, 5.5f, Color(0.72f, 0.7f, 0.66f, 0.85f))
        )
    }

    private fun spawnObstacleDebris(gs: GameState, hx: Float, hy: Float) {
        // nextInt(12) yields 0 to 11, so 20 to 31 chunks spawn.
        val n = 20 + Random.nextInt(12)
        repeat(n) {
            // Chunks leave in any direction at 55 to 195 units of speed.
            val a = Random.nextFloat() * PI.toFloat() * 2f
            val speed = 55f + Random.nextFloat() * 140f
            val vx = cos(a) * speed
            // Vertical speed is scaled by 0.85 and then given a 35 to 90 positive bias, so the
            // burst leans toward +y.
            val vy = sin(a) * speed * 0.85f + 35f + Random.nextFloat() * 55f
            val w = 1.6f + Random.nextFloat() * 3.4f
            val h = 1.1f + Random.nextFloat() * 2.6f
            // The three channels are drawn from overlapping bands near mid grey, each lower bound
            // slightly above the next, giving a faint warm tint.
            val r = 0.38f + Random.nextFloat() * 0.22f
            val g = 0.36f + Random.nextFloat() * 0.18f
            val b = 0.34f + Random.nextFloat() * 0.16f
            gs.bloodDropsPool.add(
                GameState.BloodDrop(
                    hx + (Random.nextFloat() - 0.5f) * 5f,
                    hy + (Random.nextFloat() - 0.5f) * 4f,
                    vx + (Random.nextFloat() - 0.5f) * 40f,
                    vy,
                    Random.nextFloat() * 360f,
                    -520f + Random.nextFloat() * 1040f,
                    w,
                    h,
                    0.38f + Random.nextFloat() * 0.35f,
                    Color(r, g, b, 0.92f)
                )
            )
        }
        // Nine slower, fixed-colour, translucent dust puffs follow, with vy scaled by 0.7 plus an
        // 18 to 46 positive bias.
        repeat(9) {
            val a = Random.nextFloat() * PI.toFloat() * 2f
            val sp = 28f + Random.nextFloat() * 70f
            gs.bloodDropsPool.add(
                GameState.BloodDrop(
                    hx + (Random.nextFloat() - 0.5f) * 4f,
                    hy + (Random.nextFloat() - 0.5f) * 3f,
                    cos(a) * sp,
                    sin(a) * sp * 0.7f + 18f + Random.nextFloat() * 28f,
                    Random.nextFloat() * 40f,
                    -180f + Random.nextFloat() * 360f,
                    2.6f + Random.nextFloat() * 4.6f,
                    1.4f + Random.nextFloat() * 2.4f,
                    0.28f + Random.nextFloat() * 0.2f,
                    Color(0.48f, 0.46f, 0.44f, 0.75f)
                )
            )
        }
    }
}
