/*
 * Serializes a hero's full state into bytes for the binco protocol under type tag 506. toBin
 * appends every field in one fixed order through the DecodeUtils helpers. Each list is written as
 * its size followed by its elements, and quests and inventory are handed to their own toBin.
 * toMessage puts the type id, as a short, in front of that body. Nothing in the bytes names a
 * field, so a reader must take the fields back in exactly this order.
 */
package com.belvofen.pzoprotocol

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils.boolToBin
import com.belvofen.binco.DecodeUtils.intToBin
import com.belvofen.binco.DecodeUtils.longToBin
import com.belvofen.binco.DecodeUtils.shortToBin
import com.belvofen.binco.DecodeUtils.stringToBin
import com.belvofen.pzoprotocol.items.InventoryBin

/**
 * The constructor parameters appear in the same order that toBin writes them, and every one is
 * written.
 */
class GetHeroDataResponseBin(
    val id: Int,
    val quests: List<QuestBin>,
    val combatExp: Int,
    val skills: List<Int>,
    val money: Int,
    val inventory: InventoryBin,
    val survivalExp: Int,
    val supportExp: Int,
    val repaBar: Int,
    val donatMoney: Int,
    val stamina: Int,
    val pdaBg: String,
    val mzaBg: String,
    val killsKaban: Int,
    val killsZombie: Int,
    val killsDog: Int,
    val totalKills: Int,
    val level: Int,
    val premiumUntilMs: Long,
    val premiumActive: Boolean,
    val combatExpSpent: Int,
    val survivalExpSpent: Int,
    val supportExpSpent: Int,
    val oneTimeQuestsDone: List<Int>,
    val levelRewardsClaimed: List<Int>,
    val barmanDogsKillsStart: Int,
    val popKabanKillsStart: Int,
    val popDogKillsStart: Int,
    val tutorialDogKillsStart: Int,
    val tutorialKabanKillsStart: Int,
    val killsBandit: Int,
    val barBountyJson: String,
) : BincoInterface {

    companion object {
        val BINCO_ID = 506
    }

    /**
     * Returns the same value as BINCO_ID, so the two must change together.
     */
    override fun getBincoId() = 506

    override fun toBin(): ByteArray {
        val binData = arrayListOf<Byte>()
        intToBin(id).forEach { binData.add(it) }
        // The size comes before the entries so a reader knows how many quests to take; an empty
        // list writes only a size of zero.
        intToBin(quests.size).forEach { binData.add(it) }
        // Each quest goes through toBin rather than toMessage, so no per-quest type tag appears
        // inside this body.
        quests.forEach { subdata ->
            subdata.toBin().forEach { binData.add(it) }
        }
        intToBin(combatExp).forEach { binData.add(it) }
        intToBin(skills.size).forEach { binData.add(it) }
        skills.forEach { subdata ->
            intToBin(subdata).forEach { binData.add(it) }
        }
        intToBin(money).forEach { binData.add(it) }
        // The inventory's byte length is not recorded, so a reader must parse the whole inventory
        // before it can reach survivalExp.
        inventory.toBin().forEach { binData.add(it) }
        intToBin(survivalExp).forEach { binData.add(it) }
        intToBin(supportExp).forEach { binData.add(it) }
        intToBin(repaBar).forEach { binData.add(it) }
        intToBin(donatMoney).forEach { binData.add(it) }
        intToBin(stamina).forEach { binData.add(it) }
        stringToBin(pdaBg).forEach { binData.add(it) }
        stringToBin(mzaBg).forEach { binData.add(it) }
        intToBin(killsKaban).forEach { binData.add(it) }
        intToBin(killsZombie).forEach { binData.add(it) }
        intToBin(killsDog).forEach { binData.add(it) }
        intToBin(totalKills).forEach { binData.add(it) }
        intToBin(level).forEach { binData.add(it) }
        // premiumUntilMs is the only long field and premiumActive the only boolean, so these two
        // use their own helpers.
        longToBin(premiumUntilMs).forEach { binData.add(it) }
        boolToBin(premiumActive).forEach { binData.add(it) }
        intToBin(combatExpSpent).forEach { binData.add(it) }
        intToBin(survivalExpSpent).forEach { binData.add(it) }
        intToBin(supportExpSpent).forEach { binData.add(it) }
        // Like skills, this int list and levelRewardsClaimed below are written as a size followed
        // by one int per entry.
        intToBin(oneTimeQuestsDone.size).forEach { binData.add(it) }
        oneTimeQuestsDone.forEach { subdata ->
            intToBin(subdata).forEach { binData.add(it) }
        }
        intToBin(levelRewardsClaimed.size).forEach { binData.add(it) }
        levelRewardsClaimed.forEach { subdata ->
            intToBin(subdata).forEach { binData.add(it) }
        }
        intToBin(barmanDogsKillsStart).forEach { binData.add(it) }
        intToBin(popKabanKillsStart).forEach { binData.add(it) }
        intToBin(popDogKillsStart).forEach { binData.add(it) }
        intToBin(tutorialDogKillsStart).forEach { binData.add(it) }
        intToBin(tutorialKabanKillsStart).forEach { binData.add(it) }
        intToBin(killsBandit).forEach { binData.add(it) }
        // The JSON text is written as a plain string, and its contents are not checked here.
        stringToBin(barBountyJson).forEach { binData.add(it) }
        return binData.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val binData = arrayListOf<Byte>()
        // 506 is below Short's maximum of 32767, so toShort keeps the value unchanged as the
        // header.
        shortToBin(BINCO_ID.toShort()).forEach { binData.add(it) }
        toBin().forEach { binData.add(it) }
        return binData.toByteArray()
    }

    /**
     * Holds one quest id. Inside the parent it is written through toBin only, while toMessage
     * would send it alone under tag 509.
     */
    class QuestBin(val id: Int) : BincoInterface {

        companion object {
            val BINCO_ID = 509
        }

        override fun getBincoId() = 509

        override fun toBin(): ByteArray {
            val binData = arrayListOf<Byte>()
            intToBin(id).forEach { binData.add(it) }
            return binData.toByteArray()
        }

        override fun toMessage(): ByteArray {
            val binData = arrayListOf<Byte>()
            shortToBin(BINCO_ID.toShort()).forEach { binData.add(it) }
            toBin().forEach { binData.add(it) }
            return binData.toByteArray()
        }

    }
}
