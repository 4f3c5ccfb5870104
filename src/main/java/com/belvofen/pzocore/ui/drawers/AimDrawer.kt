/*
 * Draws an animated dashed aiming line with a SpriteBatch: tapering two-tone dashes run from a
 * start point along an angle and end in a square dot. The time between calls drives three effects
 * that are kept in fields: a constant breathing wobble, a slow sway that grows once the line has
 * been drawn without a pause for over 15 seconds, and an alpha pulse. draw must be called between
 * batch.begin and batch.end, and it restores the batch color before returning.
 */
package com.belvofen.pzocore.ui.drawers

import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.utils.TimeUtils
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class AimDrawer {

    /**
     * A white 1x1 texture built on first use; the batch color tints it and batch.draw stretches it
     * into every dash and dot.
     */
    private val pixelRegion: TextureRegion by lazy {
        val pm = Pixmap(1, 1, Pixmap.Format.RGBA8888).apply {
            setColor(1f, 1f, 1f, 1f)
            fill()
        }
        val tex = Texture(pm)
        pm.dispose()
        TextureRegion(tex)
    }

    // --- hold fatigue state ---
    private var lastDrawNs: Long = 0L
    /**
     * Seconds of continuous drawing, which drive the fatigue ramp; reset whenever two calls are
     * more than 0.25 s apart.
     */
    private var holdTimeSec: Float = 0f

    // Breath / drift phases
    private var breathPhase: Float = 0f
    /**
     * These phases advance by dt on each call, so the motion does not depend on frame rate; they
     * restart at zero together with the hold time.
     */
    private var driftPhase: Float = 0f
    private var alphaPhase: Float = 0f

    /**
     * dir is in radians; the line starts at x, y raised by 4 units, and lenPx is its length,
     * floored at 1.
     */
    fun draw(batch: SpriteBatch, x: Float, y: Float, dir: Float, lenPx: Float = 110f) {
        // Returns outside begin/end without drawing, and without advancing any timing state.
        if (!batch.isDrawing) return

        // dt
        val now = TimeUtils.nanoTime()
        // The first call gives dt 0, so no phase jumps; a gap between frames above 0.25 s clears
        // all motion state instead of advancing it.
        val dt = if (lastDrawNs == 0L) 0f else ((now - lastDrawNs) / 1_000_000_000.0).toFloat()
        lastDrawNs = now
        if (dt > 0.25f) {
            holdTimeSec = 0f
            breathPhase = 0f
            driftPhase = 0f
            alphaPhase = 0f
        } else {
            holdTimeSec += dt
        }

        val length = lenPx.coerceAtLeast(1f)

        // --- Styling / movement tuning ---
        val dashLen = 8f
        val gap = 5f
        // A dash period of 13: an 8-unit dash, then a 5-unit gap.
        val step = dashLen + gap

        val innerWidth0 = 2.0f
        val outerWidth0 = 4.0f
        val innerWidth1 = 0.9f
        val outerWidth1 = 1.6f

        val startBaseX = x
        val startBaseY = y + 4f

        // dir in radians.
        val dx = cos(dir)
        val dy = sin(dir)
        // (px, py) is the direction turned 90° counter-clockwise, the axis along which breath and
        // fatigue shift the start point sideways.
        val px = -dy
        val py = dx

        // --- 1) Human breath wobble (always) ---
        // Subtle, smooth drift that mimics breathing under stress.
        val breathFreq = 0.55f   // Hz
        val breathAmpPx = 0.35f
        val breathRotDeg = 0.07f

        breathPhase += dt * (2f * PI.toFloat() * breathFreq)
        val breath = sin(breathPhase)

        val breathOffsetX = px * breathAmpPx * breath
        val breathOffsetY = py * breathAmpPx * breath
        val breathAngleAddDeg = breath * breathRotDeg

        // --- 2) Fatigue drift (after ~15s) ---
        val fatigueStart = 15f
        // Fatigue ramps linearly from 0 at 15 s to 1 at 27 s; for example, 21 s held gives a ramp
        // of 0.5 and a sideways amplitude of 0.8 units.
        val fatigueT = if (holdTimeSec <= fatigueStart) 0f else (holdTimeSec - fatigueStart)
        val fatigueRamp = (fatigueT / 12f).coerceIn(0f, 1f)

        // Smooth noise-like sway: two sinusoids at different freqs to avoid "robotic" feel.
        val driftFreq1 = 0.08f
        val driftFreq2 = 0.05f
        driftPhase += dt
        val drift1 = sin(driftPhase * 2f * PI.toFloat() * driftFreq1)
        // Periods of 12.5 s and 20 s, plus a phase offset, keep the two terms from peaking
        // together.
        val drift2 = sin(driftPhase * 2f * PI.toFloat() * driftFreq2 + 1.7f)

        val fatigueAmpPx = 1.6f * fatigueRamp
        val fatigueOffsetX = px * fatigueAmpPx * (0.65f * drift1 + 0.35f * drift2)
        val fatigueOffsetY = py * fatigueAmpPx * (0.65f * drift2 + 0.35f * drift1)
        val fatigueRotDeg = 0.35f * fatigueRamp * drift1

        // --- 3) Tension pulse (a bit faster) ---
        // A tiny "alpha pulse" gives that low stamina / nervous tension vibe.
        val blinkHz = 2.8f
        alphaPhase += dt * (2f * PI.toFloat() * blinkHz)
        val pulseDepth = 0.14f
        // alphaPulse runs from 0 to 0.14, so the line alpha swings between 0.52 and 0.66.
        val alphaPulse = pulseDepth * (0.5f + 0.5f * sin(alphaPhase)) // 0..pulseDepth

        val baseLineAlpha = (0.66f - alphaPulse).coerceIn(0.25f, 0.95f)

        // --- Apply offsets ---
        val startX = startBaseX + breathOffsetX + fatigueOffsetX
        val startY = startBaseY + breathOffsetY + fatigueOffsetY

        val baseDeg = dir * MathUtils.radiansToDegrees
        // Only the dash rotation gets the extra wobble degrees; dash start points stay on the
        // unwobbled direction.
        val deg = baseDeg + breathAngleAddDeg  + fatigueRotDeg

        // Copied because the loop changes the batch color; it is put back at the end.
        val oldColor = batch.color.cpy()

        // segments
        run {
            var p = 0f
            while (p < length) {
                // The last dash is cut to what remains; with length 110, dashes start at 0, 13, …,
                // 104, and the ninth is 6 units long.
                val seg = min(dashLen, length - p)

                // Width tapers linearly with distance, outer from 4 to 1.6 and inner from 2 to
                // 0.9; at p 104 of 110 the outer width is about 1.73.
                val t = (p / length).coerceIn(0f, 1f)
                val innerWidth = innerWidth0 + (innerWidth1 - innerWidth0) * t
                val outerWidth = outerWidth0 + (outerWidth1 - outerWidth0) * t

                val sx = startX + dx * p
                val sy = startY + dy * p

                // outer
                batch.setColor(0f, 0f, 0f, 0.72f * baseLineAlpha)
                // The origin is at the left-middle, so each dash rotates about the midpoint of its
                // start edge.
                batch.draw(
                    pixelRegion,
                    sx, sy,
                    0f, outerWidth / 2f,
                    seg, outerWidth,
                    1f, 1f,
                    deg
                )

                // inner
                batch.setColor(0.78f, 0.82f, 0.62f, baseLineAlpha)
                // Raised by half the width difference, with the origin at its own mid-height, the
                // inner strip pivots about the same point as the outer one and stays centered in
                // it after rotation.
                batch.draw(
                    pixelRegion,
                    sx, sy + (outerWidth - innerWidth) * 0.5f,
                    0f, innerWidth / 2f,
                    seg, innerWidth,
                    1f, 1f,
                    deg
                )

                p += step
            }
        }

        // --- End dot ---
        run {
            // The end dot sits at full length along the unwobbled direction and is drawn as
            // unrotated squares centered on that point.
            val ex = startX + dx * length
            val ey = startY + dy * length

            val endOuter = 4.6f
            val endInner = 3.4f

            batch.setColor(0f, 0f, 0f, 0.78f * baseLineAlpha)
            batch.draw(pixelRegion, ex - endOuter * 0.5f, ey - endOuter * 0.5f, endOuter, endOuter)

            // The inner dot alpha runs from 0.71 to 0.85 with the pulse, which keeps it above the
            // line's alpha.
            batch.setColor(0.85f, 0.88f, 0.65f, (0.85f - alphaPulse).coerceIn(0.55f, 0.90f))
            batch.draw(pixelRegion, ex - endInner * 0.5f, ey - endInner * 0.5f, endInner, endInner)
        }

        batch.color = oldColor
    }
}
