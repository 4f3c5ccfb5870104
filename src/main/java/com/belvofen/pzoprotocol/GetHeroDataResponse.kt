/*
 * Declares a read-only view of a hero's saved state, pairing each experience total with the amount
 * spent from it next to kill counters, currencies and an inventory; quest entries use the nested
 * Quest interface, which exposes only an id.
 */
package com.belvofen.pzoprotocol

import com.belvofen.pzoprotocol.items.Inventory

interface GetHeroDataResponse {
  val id: Int

  val quests: List<Quest>

  val combatExp: Int

  val survivalExp: Int

  val supportExp: Int

  /**
   * These spent amounts match combatExp, survivalExp and supportExp, but nothing here checks them
   * against those totals.
   */
  val combatExpSpent: Int

  val survivalExpSpent: Int

  val supportExpSpent: Int

  val oneTimeQuestsDone: List<Int>

  val levelRewardsClaimed: List<Int>

  val barmanDogsKillsStart: Int

  val popKabanKillsStart: Int

  val popDogKillsStart: Int

  val tutorialDogKillsStart: Int

  val tutorialKabanKillsStart: Int

  val killsBandit: Int

  val barBountyJson: String

  val skills: List<Int>

  val money: Int

  val inventory: Inventory

  val repaBar: Int

  val donatMoney: Int

  val stamina: Int

  val pdaBg: String

  val mzaBg: String

  val killsKaban: Int

  val killsZombie: Int

  val killsDog: Int

  val totalKills: Int

  val level: Int

  /**
   * Held as a Long, unlike the Int counters; premiumActive is a separate flag that this interface
   * does not derive from it.
   */
  val premiumUntilMs: Long

  val premiumActive: Boolean
  interface Quest {
    val id: Int
  }
}
