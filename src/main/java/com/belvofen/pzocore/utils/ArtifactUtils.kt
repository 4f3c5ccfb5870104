/*
 * Turns an artifact's charge end time into a status line, checked against the current clock, with
 * empty text for any other item kind.
 */
package com.belvofen.pzocore.utils

import com.belvofen.pzoresources.items.Impl

/**
 * Форматирование остатка заряда артефакта.
 */
object ArtifactUtils {

    @JvmStatic
    fun formatChargeLine(item: Impl): String {
        if (item !is Impl.Artifact) return ""
        val now = System.currentTimeMillis()
        if (item.chargeEndMs == 0L) {
            return "Заряд не начат"
        }
        if (now >= item.chargeEndMs) {
            return "Заряд истёк"
        }
        // Seconds are truncated, so 5,430,000 ms left gives 5430 s, which is 1 h and 30 min.
        val remainingSec = ((item.chargeEndMs - now) / 1000L).coerceAtLeast(0L)
        val hours = remainingSec / 3600L
        val minutes = (remainingSec % 3600L) / 60L
        return when {
            hours > 0L -> "Заряда осталось $hours ч. $minutes мин"
            minutes > 0L -> "Заряда осталось $minutes мин"
            else -> "Заряда осталось менее минуты"
        }
    }
}
