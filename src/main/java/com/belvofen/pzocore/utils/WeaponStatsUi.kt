package com.belvofen.pzocore.utils

import com.belvofen.pzocore.entities.Hero
import com.belvofen.pzoresources.items.Template

/** Расчёт отображаемых характеристик оружия / патронов для диалога и чата. */
object WeaponStatsUi {
    /** Множитель к показанному урону оружия (\"+30%\"). */
    const val WEAPON_DAMAGE_SCALE = 1.3f

    private const val HUNTER_SKILL_ID = 10

    /**
     * Items with these type prefixes get +2 damage before scaling by WEAPON_DAMAGE_SCALE.
     */
    fun automatBonus(typeItem: String): Float =
        if (typeItem.startsWith("weapon_avtomat_") || typeItem.startsWith("weapon_ak107")) 2f else 0f

    /** Навык Охотника: +2 к урону (до множителя [WEAPON_DAMAGE_SCALE]). */
    fun rawDamageBonusFromSkills(skills: Collection<Int>): Float =
        if (HUNTER_SKILL_ID in skills) 2f else 0f

    fun caliberLine(gunType: String): String {
        // Unknown gun types show a dash rather than failing.
        val c = when (gunType) {
            "pistol" -> "9×19"
            "machine_gun" -> "7×62"
            "shotgun" -> "12×76"
            else -> "—"
        }
        return "Калибр патронов $c"
    }

    /** Типичный выстрел: (база + бонус авто + бонус Охотника) × [WEAPON_DAMAGE_SCALE]. */
    fun effectiveDamageRounded(template: Template.Weapon, skills: Collection<Int>): Int {
        val flat = rawDamageBonusFromSkills(skills)
        // Example: damage 10 with an ak107 and the Hunter skill gives (10+2+2)×1.3 = 18.2, shown
        // as 18.
        val v = (template.damage + automatBonus(template.typeItem) + flat) * WEAPON_DAMAGE_SCALE
        return Math.rint(v.toDouble()).toFloat().toInt()
    }

    /**
     * Базовый урон для отображения: (база + бонус авто) × [WEAPON_DAMAGE_SCALE], без навыков.
     */
    fun baseDamageForDisplay(
        template: Template.Weapon
    ): Int = Math.rint(((template.damage + automatBonus(template.typeItem))*WEAPON_DAMAGE_SCALE).toDouble()).toFloat().toInt()

    /** Базовые секунды перезарядки, не меньше 1 с. */
    fun baseReloadSeconds(template: Template.Weapon): Float =
        template.perezaradka.coerceAtLeast(1).toFloat().coerceAtLeast(0.1f)

    fun reloadSpeedPercentFaster(hero: Hero): Int {
        val m = hero.reloadDurationMultiplier()
        // A multiplier at or above about 1 (reload unchanged or slower) reports 0%, never a
        // negative value.
        if (m >= 0.999f) return 0
        // Example: a multiplier of 0.8 gives (1−0.8)×100 = 20% faster.
        val p = (1f - m) * 100f
        // Clamping keeps the result within 0..100 even if the multiplier drops below zero.
        return Math.rint(p.toDouble()).toFloat().toInt().coerceIn(0, 100)
    }
}
