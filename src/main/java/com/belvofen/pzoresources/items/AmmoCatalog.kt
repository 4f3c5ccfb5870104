/*
 * Resolves ammunition item ids: it recognises three caliber ids and a caliber-less legacy id, maps
 * gun types to calibers, and rewrites the legacy id. For loot the legacy id becomes a weighted
 * random caliber, and for stored loads it becomes the pistol caliber. Inputs are trimmed before
 * comparison.
 */
package com.belvofen.pzoresources.items

import kotlin.random.Random

object AmmoCatalog {
    const val AMMO_PISTOL = "item_ammo_9x19"
    const val AMMO_SHOTGUN = "item_ammo_12x76"
    const val AMMO_RIFLE = "item_ammo_7x62"
    /** Старый id патронов без калибра. */
    const val LEGACY_AMMO = "item_ammo"

    val ALL_CALIBER_IDS: Set<String> = setOf(AMMO_PISTOL, AMMO_SHOTGUN, AMMO_RIFLE)

    fun isAmmoItemId(typeItem: String): Boolean {
        val t = typeItem.trim()
        return t == LEGACY_AMMO || ALL_CALIBER_IDS.contains(t)
    }

    fun itemIdForGunType(gunType: String): String {
        // Gun types that match no branch fall back to the pistol caliber.
        return when (gunType) {
            "shotgun" -> AMMO_SHOTGUN
            "machine_gun" -> AMMO_RIFLE
            "pistol" -> AMMO_PISTOL
            else -> AMMO_PISTOL
        }
    }

    /**
     * Случайный калибр: пистолетный 50%, дробовой 25%, винтовочный 25%.
     */
    fun pickWeightedSpawnerAmmoType(): String {
        val r = Random.nextFloat()
        return when {
            // nextFloat is in [0, 1); for example 0.6 fails the first test, passes the second and
            // yields the shotgun caliber.
            r < 0.5f -> AMMO_PISTOL
            r < 0.75f -> AMMO_SHOTGUN
            else -> AMMO_RIFLE
        }
    }

    /** Старый id через спавнер дает случайный калибр. */
    fun normalizeLootAmmoType(type: String): String {
        val t = type.trim()
        if (t == LEGACY_AMMO) {
            return pickWeightedSpawnerAmmoType()
        }
        return t
    }

    /** Старый id `item_ammo` заменяется пистолетным калибром. */
    fun migrateLegacyAmmoLoad(typeItem: String): String {
        val t = typeItem.trim()
        return if (t == LEGACY_AMMO) AMMO_PISTOL else t
    }
}
