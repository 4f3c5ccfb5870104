/*
 * Picks the display color of a player name: premium players get gold, a few exact names get
 * special colors, everyone else gets the default.
 */
package com.belvofen.pzocore.utils

import com.badlogic.gdx.graphics.Color

object NicknameColors {

    /**
     * Matching is exact and case-sensitive; an empty or unknown name gets defaultColor.
     */
    fun color(name: String): Color =
        when (name) {
            "NickAlpha" -> adminColor
            "Admin"-> adminColor
            "NickBravo" -> jadeColor
            else -> defaultColor
        }

    fun getSquadColor(): Color = squadColor

    fun getPremiumColor(): Color = premiumColor

    /** Цвет имени: золотой у премиум-игроков, иначе по нику. */
    fun colorForName(name: String, isPremium: Boolean): Color {
        // Premium status takes precedence over any name-specific color.
        return if (isPremium) premiumColor else color(name)
    }
    /**
     * The same mutable Color instances are handed to every caller, so changing one changes it for
     * all callers.
     */
    private val defaultColor = Color(1f, 0.95f, 0.75f, 1f)   // чуть желтоватый остальным
    private val adminColor = Color(0.68f, 0.34f, 0.82f, 1f)
    private val jadeColor = Color(1.0f, 0.55f, 0.12f, 1f)
    private val squadColor = Color(0.50f, 1.00f, 0.55f, 1f)  // зелёный отряд
    private val premiumColor = Color(1.00f, 0.85f, 0.2f, 1f)  // золотой (VIP)
}
