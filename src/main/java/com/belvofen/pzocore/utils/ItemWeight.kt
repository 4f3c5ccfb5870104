/*
 * Computes the carried weight in kilograms of one inventory entry. getWeightKg takes a per-unit
 * weight from the template's kind and multiplies it by the stack count. Artifacts are weighted by
 * their typeItem suffix, weapons by fixed values or by damage, and armor by type or skin. Items
 * and devices use a flat table keyed by typeItem.
 */
package com.belvofen.pzocore.utils

import com.belvofen.pzoresources.items.Impl
import com.belvofen.pzoresources.items.Template

// Вес взятой вещи (кг). Константы подобраны относительно типа предмета/оружия/брони/артефакта/девайса/расходников.
object ItemWeight {
    /**
     * Carry limit in kilograms; nothing in this object compares a weight against it.
     */
    const val MAX_CARRY_KG = 48f

    /**
     * A count of 0 or less counts as 1, so 50 item_ammo weigh 0.01·50 = 0.5 kg. The three
     * device_mza types weigh one unit whatever their count, e.g. 2 kg for device_mza.
     */
    fun getWeightKg(item: Impl): Float {
        val perUnit = getWeightPerUnitKg(item.template)
        // МЗА всегда считаются одной штукой, остальное — по количеству (не меньше 1).
        val qty = if (item.template.typeItem != "device_mza" &&
            item.template.typeItem != "device_mza_1" &&
            item.template.typeItem != "device_mza_donat"
        ) item.count.coerceAtLeast(1) else 1
        return perUnit * qty
    }

    /**
     * The when has no else branch, so every Template subtype needs its own branch here.
     */
    private fun getWeightPerUnitKg(template: Template): Float = when (template) {
        is Template.Artifact -> artifactWeightKg(template.typeItem)
        is Template.Weapon -> weaponWeightKg(template)
        is Template.Armor -> armorWeightKg(template)
        is Template.Item, is Template.Device -> defaultItemWeightKg(template.typeItem)
    }

    private fun artifactWeightKg(typeItem: String): Float {
        val id = typeItem
        return when {
            // Suffix checks come before the named list, so an id ending in "_4" or "_3" weighs
            // 0.85 or 0.7 kg even if it matches nothing else. Ids ending in "_2" weigh 0.65 kg and
            // "_1" 0.55 kg.
            id.endsWith("_4") -> 0.85f
            id.endsWith("_3") -> 0.7f
            id in listOf("art_veter", "art_heart", "art_blood", "art_armor") -> 0.65f
            id.endsWith("_2") -> 0.65f
            id.endsWith("_1") -> 0.55f
            id in listOf("art_mgla", "art_electra", "art_future", "unknown_art") -> 0.4f
            else -> 0.4f
        }
    }

    private fun weaponWeightKg(t: Template.Weapon): Float = when {
        // weapon_svd is checked before gunType, so it stays 5 kg even when its gunType is
        // machine_gun.
        t.typeItem == "weapon_svd" -> 5f
        t.gunType == "machine_gun" -> when {
            t.typeItem == "weapon_avtomat_1" || t.typeItem.startsWith("weapon_avtomat_1_") -> 4.8f
            t.typeItem.startsWith("weapon_avtomat_2") -> 3f
            t.typeItem.startsWith("weapon_avtomat_3") -> 4f
            t.typeItem.startsWith("weapon_ak107") -> 4f
            else -> 4f
        }
        else -> {
            // Damage is clamped to 1..20 and mapped linearly to 0.425..0.9 kg; damage 10 gives 0.4
            // + 0.5·0.5 = 0.65 kg.
            val d = t.damage.coerceIn(1, 20)
            0.4f + (d / 20f) * 0.5f
        }
    }

    private fun armorWeightKg(t: Template.Armor): Float = when {
        // The exact type armor_jacket_4 wins over the skin checks; all remaining armor weighs 7.5
        // kg.
        t.typeItem == "armor_jacket_4" -> 25f
        t.skin == "seva" || t.skin.startsWith("seva") || t.skin == "pachka" -> 18f
        else -> 7.5f
    }

    /**
     * Any typeItem not listed weighs 0.2 kg. The knife and device_mza entries apply only to Item
     * or Device templates, because Weapon templates are handled by weaponWeightKg.
     */
    private fun defaultItemWeightKg(typeItem: String): Float = when (typeItem) {
        "mza" -> 0.3f
        "mza_green" -> 0.3f
        "device_anomaly_detector" -> 0.35f
        "device_radiomiter" -> 0.35f
        "device_walkie_talkie" -> 0.35f
        "device_flashlight" -> 0.35f
        "item_anomaly_shard", "item_emission_core" -> 0.1f
        "item_ammo", "item_ammo_9x19" -> 0.01f
        "item_ammo_7x62", "item_ammo_12x76" -> 0.01f
        "item_ball", "item_zhiga", "item_doc" -> 0.15f
        "item_electronic_board", "item_electronic_board_1", "item_electronic_board_2" -> 0.15f
        "item_display_1" -> 0.15f
        "item_battery" -> 0.02f
        "item_bear", "item_fangs_max", "item_kaban_legg" -> 0.4f
        "item_cabel", "item_gaika", "item_klemma", "item_truba", "item_truba_1", "item_izolenta" -> 0.25f
        "item_patch", "item_pills", "item_pills_1", "item_pills_2", "item_pills_3", "item_medicine_chest_3",
        "item_moh", "item_vazelin", "item_fuel", "item_injection",
        "item_health_injection", "item_needle", "item_sticks" -> 0.2f
        "weapon_knife", "weapon_knife_1", "weapon_knife_2", "weapon_knife_3" -> 0.35f
        "weapon_screwdriver" -> 0.35f
        "device_mza_donat" -> 1f
        "device_mza_1" -> 1.4f
        "device_mza" -> 2f
        "item_repair_guns", "item_spec", "item_arm_rem" -> 0.5f
        else -> 0.2f
    }
}
