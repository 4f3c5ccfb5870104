/*
 * Prints the milliseconds since the previous call, or since first use, then restarts the one
 * shared clock.
 */
package com.belvofen.pzocore.utils

object TimerLog {
    private var current = System.currentTimeMillis()

    fun measureAndReset(message: String, hideNull: Boolean = false) {
        val time = System.currentTimeMillis() - current
        // With hideNull set, zero readings are not printed, but the clock still restarts.
        if (!hideNull || (time != 0L && hideNull)) println("$message $time")
        current = System.currentTimeMillis()
    }
}
