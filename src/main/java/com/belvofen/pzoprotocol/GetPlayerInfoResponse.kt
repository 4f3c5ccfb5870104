/*
 * Declares a read-only view of a player's full state: identity, health, equipment and armor
 * values, four artifact slots, weapon and movement stats, learned skills and artifact charge
 * timers. Its properties match the constructor of GetPlayerInfoResponseBin name for name and in
 * the same order, though that class does not implement this interface.
 */
package com.belvofen.pzoprotocol

interface GetPlayerInfoResponse {
    val playerId: Int
    val name: String
    val skin: String
    val life: Float
    val maxLife: Float
    val stamina: Int
    val gunType: String
    val glovesType: String
    val bootsType: String
    val armorType: String
    val armorFiz: Int
    val armorEll: Int
    val armorPull: Int
    val artifact1Type: String
    val artifact2Type: String
    val artifact3Type: String
    val artifact4Type: String
    val premiumActive: Boolean
    val level: Int
    val weaponDamageEffective: Float
    val weaponReloadSec: Float
    val weaponRange: Int
    val weaponFireRateSec: Float
    val accuracy: Float
    val critChance: Float
    val critMultiplier: Float
    val thickSkin: Boolean
    val walkSpeed: Float
    val runSpeed: Float
    val learnedSkillIds: String
    val artifact1ChargeRemainSec: Int
    val artifact2ChargeRemainSec: Int
    val artifact3ChargeRemainSec: Int
    val artifact4ChargeRemainSec: Int
}
