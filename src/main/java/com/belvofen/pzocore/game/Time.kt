/*
 * Accumulates game time in seconds from frame deltas and splits it into clock parts.
 */
package com.belvofen.pzocore.game

class Time {
    companion object {
        private const val TIME_FLOW_SPEED = 12.0f
    }

    var time: Float = 0f

    fun run(delta: Float) {
        val dt = delta.coerceIn(0f, 0.25f) // защита от больших скачков
        // Because delta is clamped first, each call adds at most 0.25 × 12 = 3 game seconds.
        time += (dt * TIME_FLOW_SPEED)
    }

    fun getSeconds(): Int = (time % 60f).toInt().coerceIn(0, 59)
    fun getMinutes(): Int = ((time / 60f) % 60f).toInt().coerceIn(0, 59)
    fun getHours(): Int = ((time / 3600f) % 24f).toInt().coerceIn(0, 23)

    fun setTime(time: Int) {
        this.time = time.toFloat()
    }
}
