/*
 * Maps total experience to player levels 1..100 through a cumulative table built once when the
 * object is first used. Levels 2..15 are interpolated from scaled anchor points; later levels add
 * a per-level increment that keeps growing.
 */
package com.belvofen.pzocore.utils

object PlayerLevel {
    // Максимальный целочисленный уровень игрока (лимит прогресса выше недоступен).
    const val MAX_LEVEL = 100
    /** Глобальный множитель всей шкалы опыта (y = 6.75·y1). */
    private const val LEVEL_EXP_MULTIPLIER = 6.75f

    private val legacyAnchorLevel = intArrayOf(1, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100)
    /**
     * Each anchor is multiplied by 6.75 and truncated, e.g. 1500 → 10125 and 3450 → 23287.
     */
    private val legacyAnchorExp = intArrayOf(
        0,
        1500,
        3450,
        6200,
        8900,
        10700,
        13500,
        15340,
        18320,
        22710,
        25000,
    ).map { (it * LEVEL_EXP_MULTIPLIER).toInt() }.toIntArray()
    /**
     * This must be declared after both anchor arrays, because buildLevelTable reads them during
     * object initialization.
     */
    private val levelTotalExp = buildLevelTable()

    /**
     * Levels of 1 or less need 0 experience; levels above 100 return the level-100 total.
     */
    fun totalExpForLevel(level: Int): Int {
        if (level <= 1) return 0
        return levelTotalExp[level.coerceIn(1, MAX_LEVEL)]
    }

    /** Доля до следующего числового уровня по сумме боевого+выживание+поддержка опыта и синхрон. уровня. */
    fun levelProgress01(combatExp: Int, survivalExp: Int, supportExp: Int, syncedLevel: Int): Float {
        val total = combatExp + survivalExp + supportExp
        val lvl = syncedLevel.coerceIn(1, MAX_LEVEL)
        if (lvl >= MAX_LEVEL) return 1f
        val e0 = totalExpForLevel(lvl)
        val e1 = totalExpForLevel(lvl + 1)
        // Clamped to at least 1 so the division cannot be by zero. Experience below the current
        // level's total yields 0 progress.
        val span = (e1 - e0).coerceAtLeast(1)
        return ((total - e0).toFloat() / span).coerceIn(0f, 1f)
    }

    fun expRemainingToNext(totalExp: Int, syncedLevel: Int): Int {
        val lvl = syncedLevel.coerceIn(1, MAX_LEVEL)
        if (lvl >= MAX_LEVEL) return 0
        val nextAt = totalExpForLevel(lvl + 1)
        return (nextAt - totalExp).coerceAtLeast(0)
    }

    /**
     * The increment starts at legacy(16) − legacy(15) = 18022 − 16706 = 1316 and grows by 90 +
     * 7·(lvl−16) each level. That gives level 16 = 16706 + 1406 = 18112 and level 17 = 18112 +
     * 1503 = 19615.
     */
    private fun buildLevelTable(): IntArray {
        val out = IntArray(MAX_LEVEL + 1)
        out[1] = 0
        // До 15 уровня сохраняем текущее распределение опыта.
        for (lvl in 2..15) out[lvl] = legacyTotalExpForLevel(lvl)
        // Дальше прирост опыта на уровень растёт с каждым уровнем.
        var add = (legacyTotalExpForLevel(16) - legacyTotalExpForLevel(15)).coerceAtLeast(1)
        for (lvl in 16..MAX_LEVEL) {
            val d = lvl - 16
            val growth = 90 + d * 7
            add += growth
            out[lvl] = out[lvl - 1] + add
        }
        return out
    }

    /**
     * Interpolates linearly between the surrounding anchors and truncates; level 15 lies halfway
     * from 10125 to 23287, giving 16706.
     */
    private fun legacyTotalExpForLevel(level: Int): Int {
        if (level <= 1) return 0
        if (level >= MAX_LEVEL) return legacyAnchorExp[legacyAnchorExp.size - 1]
        for (i in 0 until legacyAnchorLevel.size - 1) {
            val l0 = legacyAnchorLevel[i]
            val l1 = legacyAnchorLevel[i + 1]
            if (level <= l1) {
                val e0 = legacyAnchorExp[i]
                val e1 = legacyAnchorExp[i + 1]
                val t = (level - l0).toDouble() / (l1 - l0)
                return (e0 + t * (e1 - e0)).toInt()
            }
        }
        return legacyAnchorExp[legacyAnchorExp.size - 1]
    }
}
