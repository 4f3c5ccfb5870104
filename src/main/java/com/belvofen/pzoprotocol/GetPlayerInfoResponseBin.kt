/*
 * Encodes a full player snapshot into the binary protocol as message 513. toBin appends each
 * constructor value in a fixed sequence through DecodeUtils, picking the int, float, string or
 * boolean encoder by the value's type. toMessage puts the message id, as a short, in front of that
 * body. No field names, tags or count are written, so a decoder must read the values in exactly
 * this sequence and with the same types.
 */
package com.belvofen.pzoprotocol

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

/**
 * для получения полной информации о игроке
 */
class GetPlayerInfoResponseBin(
    val playerId: Int,
    val name: String,
    val skin: String,
    val life: Float,
    val maxLife: Float,
    val stamina: Int,
    val gunType: String,
    val glovesType: String,
    val bootsType: String,
    val armorType: String,
    val armorFiz: Int,
    val armorEll: Int,
    val armorPull: Int,
    val artifact1Type: String,
    val artifact2Type: String,
    val artifact3Type: String,
    val artifact4Type: String,
    val premiumActive: Boolean,
    val level: Int,
    val weaponDamageEffective: Float,
    val weaponReloadSec: Float,
    val weaponRange: Int,
    val weaponFireRateSec: Float,
    val accuracy: Float,
    val critChance: Float,
    val critMultiplier: Float,
    val thickSkin: Boolean,
    val walkSpeed: Float,
    val runSpeed: Float,
    val learnedSkillIds: String,
    val artifact1ChargeRemainSec: Int,
    val artifact2ChargeRemainSec: Int,
    val artifact3ChargeRemainSec: Int,
    val artifact4ChargeRemainSec: Int
) : BincoInterface {
    companion object {
        /**
         * Identifies this message type; getBincoId returns it and toMessage writes it as the
         * header.
         */
        val BINCO_ID = 513
    }

    override fun getBincoId(): Int = BINCO_ID

    /**
     * Builds the body only, without the id header. The order of the calls below is the wire
     * layout, so adding, removing or reordering a line changes the format for every reader of
     * message 513.
     */
    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()
        DecodeUtils.intToBin(playerId).forEach { data.add(it) }
        DecodeUtils.stringToBin(name).forEach { data.add(it) }
        DecodeUtils.stringToBin(skin).forEach { data.add(it) }
        DecodeUtils.floatToBin(life).forEach { data.add(it) }
        DecodeUtils.floatToBin(maxLife).forEach { data.add(it) }
        DecodeUtils.intToBin(stamina).forEach { data.add(it) }
        DecodeUtils.stringToBin(gunType).forEach { data.add(it) }
        DecodeUtils.stringToBin(glovesType).forEach { data.add(it) }
        DecodeUtils.stringToBin(bootsType).forEach { data.add(it) }
        DecodeUtils.stringToBin(armorType).forEach { data.add(it) }
        DecodeUtils.intToBin(armorFiz).forEach { data.add(it) }
        DecodeUtils.intToBin(armorEll).forEach { data.add(it) }
        DecodeUtils.intToBin(armorPull).forEach { data.add(it) }
        DecodeUtils.stringToBin(artifact1Type).forEach { data.add(it) }
        DecodeUtils.stringToBin(artifact2Type).forEach { data.add(it) }
        DecodeUtils.stringToBin(artifact3Type).forEach { data.add(it) }
        DecodeUtils.stringToBin(artifact4Type).forEach { data.add(it) }
        // Booleans sit mid-stream, here and again at thickSkin, so a decoder must switch to the
        // boolean reader at exactly these two points.
        DecodeUtils.boolToBin(premiumActive).forEach { data.add(it) }
        DecodeUtils.intToBin(level).forEach { data.add(it) }
        DecodeUtils.floatToBin(weaponDamageEffective).forEach { data.add(it) }
        DecodeUtils.floatToBin(weaponReloadSec).forEach { data.add(it) }
        DecodeUtils.intToBin(weaponRange).forEach { data.add(it) }
        DecodeUtils.floatToBin(weaponFireRateSec).forEach { data.add(it) }
        DecodeUtils.floatToBin(accuracy).forEach { data.add(it) }
        DecodeUtils.floatToBin(critChance).forEach { data.add(it) }
        DecodeUtils.floatToBin(critMultiplier).forEach { data.add(it) }
        DecodeUtils.boolToBin(thickSkin).forEach { data.add(it) }
        DecodeUtils.floatToBin(walkSpeed).forEach { data.add(it) }
        DecodeUtils.floatToBin(runSpeed).forEach { data.add(it) }
        // learnedSkillIds is sent as one string rather than a list, so any splitting into ids is
        // left to the reader.
        DecodeUtils.stringToBin(learnedSkillIds).forEach { data.add(it) }
        DecodeUtils.intToBin(artifact1ChargeRemainSec).forEach { data.add(it) }
        DecodeUtils.intToBin(artifact2ChargeRemainSec).forEach { data.add(it) }
        DecodeUtils.intToBin(artifact3ChargeRemainSec).forEach { data.add(it) }
        DecodeUtils.intToBin(artifact4ChargeRemainSec).forEach { data.add(it) }
        return data.toByteArray()
    }

    /**
     * The frame is the id header followed by toBin's output. BINCO_ID.toShort() keeps only the low
     * 16 bits, so 513 passes unchanged, while an id above 32767 would wrap to a negative short.
     */
    override fun toMessage(): ByteArray {
        val data = ArrayList<Byte>()
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        toBin().forEach { data.add(it) }
        return data.toByteArray()
    }
}
