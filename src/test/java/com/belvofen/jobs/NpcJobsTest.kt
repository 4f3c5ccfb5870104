/*
 * Takes one hero, registered once, through the NPC dialogs in name order, so each test starts
 * where the last one stopped. The money after t1's buy and sale is what t2 expects. t2 uses the
 * shop window that t1 leaves open. The quest in t3 gives the 100 reputation that t4 spends. t6
 * leaves the stash open for t7 to fill. Results are checked through the text on screen and through
 * the hero's model, read on the render thread.
 */
package com.belvofen.jobs

import com.belvofen.jobs.NpcJobsKit.answer
import com.belvofen.jobs.NpcJobsKit.esc
import com.belvofen.jobs.NpcJobsKit.hero
import com.belvofen.jobs.NpcJobsKit.icon
import com.belvofen.jobs.NpcJobsKit.talk
import com.belvofen.jobs.NpcJobsKit.walkTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters

/** The NPC dialogs of the stand-in's map (barman, tech, sklad, hunter, pennant), one hero in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class NpcJobsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun enter() {
            Client.freshHero("npc")
        }
    }

    private fun money() = Client.gl { hero.money }

    @Test
    fun t1_shopBuysAQuantityAndSells() {
        // The money goes from 5000 to 3500 after paying 1500 for 30 rounds, then up to 4250 after
        // a sale for 750.
        talk("barman", "Чего надо?")
        answer("Покажи товар")
        Client.waitForText("Продавец:")
        Client.click(icon("item_ammo_9x19", "Торговец"))
        Client.waitForText("Количество: 20 шт.")
        Client.click("+10")
        Client.waitForText("Итого: 1500 р.")
        Client.click("Купить")
        // The bought ammo forms a second stack beside the starting one, hence the count of 2.
        Client.waitUntil("two ammo stacks") { hero.inventory.items.count { it.template.typeItem == "item_ammo_9x19" } == 2 }
        Client.waitForText("3500")
        // n = 2 picks the third matching ammo icon in the trader's window.
        Client.click(icon("item_ammo_9x19", "Торговец", 2))
        Client.waitForText("Цена продажи: 750р.")
        Client.click("Продать")
        Client.waitForText("4250")
        assertEquals(4250, money())
    }

    @Test
    fun t2_shopRefusesWithoutMoney() {
        // The trader's window is still open from t1.
        Client.click(icon("item_ammo_9x19", "Торговец"))
        // 20 + 100 = 120 rounds at 50 each costs 6000, more than the 4250 the hero has, so the
        // money must stay unchanged.
        Client.click("+100")
        Client.waitForText("Итого: 6000 р.")
        Client.click("Купить")
        Client.waitForText("Недостаточно денег")
        assertEquals(4250, money())
        Client.click("Отмена")
        esc(2)
    }

    @Test
    fun t3_questStartsAndEnds() {
        talk("barman", "Чего надо?")
        answer("Есть работа?")
        answer("Возьмусь")
        Client.waitForText("Договорились, жду клыки.")
        // Quest 1 is recorded on the hero as soon as it is accepted.
        assertTrue(Client.gl { 1 in hero.quests })
        answer("Назад")
        answer("Есть работа?")
        answer("Клыки принёс")
        Client.waitForText("Держи награду.")
        // Handing the quest in sets the reputation to 100 and removes quest 1.
        Client.waitUntil("the reputation") { hero.repaBar == 100 && 1 !in hero.quests }
        esc()
    }

    @Test
    fun t4_reputationShopBuys() {
        talk("hunter", "Товар за репутацию.")
        answer("Покажи товар")
        // The 100 reputation from t3 pays exactly for the kit, leaving 0.
        Client.waitForText("Репутация: 100")
        Client.click(icon("item_medicine_chest_3", "Магазин репутации"))
        Client.waitForText("Цена покупки: 100 реп.")
        Client.click("Купить")
        Client.waitForText("Репутация: 0")
        assertTrue(NpcJobsKit.has("item_medicine_chest_3"))
        esc(2)
    }

    @Test
    fun t5_technicianRepairsTheWornGun() {
        talk("tech", "Что чинить?")
        answer("Почини оружие")
        // The gun starts unworn, so the technician first refuses.
        Client.waitForText("Оружие в ремонте не нуждается.")
        esc()
        // Shots wear the gun; the safe zone around the NPCs ends at x 8600.
        walkTo(8700f, 7450f, 30f)
        // Holds the right mouse button for 1.5 s at a fixed window point. The wait below confirms
        // the gun wore down instead of assuming that shots were fired.
        Client.xdotool("mousemove", "1100", "360")
        Client.xdotool("mousedown", "3")
        Thread.sleep(1500)
        Client.xdotool("mouseup", "3")
        Client.waitUntil("a worn gun") { hero.inventory.gun!!.dur < hero.inventory.gun!!.durMax }
        val before = money()
        talk("tech", "Что чинить?")
        answer("Почини оружие")
        Client.waitForText("Оружие как новое.")
        // The repair must restore full durability and charge some money.
        Client.waitUntil("the repaired gun") { hero.inventory.gun!!.dur == hero.inventory.gun!!.durMax && hero.money < before }
        esc()
    }

    @Test
    fun t6_personalStashPutsAndTakes() {
        talk("sklad", "Сундук на месте.")
        answer("Открой сундук")
        // Clicking an item's icon in the stash window moves it across: the first click stores it,
        // and the second click, on the same icon now in the stash, takes it back.
        Client.waitForText("Хранилище (0/5)")
        Client.click(icon("item_chertezh", "Хранилище"))
        Client.waitForText("Хранилище (1/5)")
        assertTrue(!NpcJobsKit.has("item_chertezh"))
        Client.click(icon("item_chertezh", "Хранилище"))
        Client.waitForText("Хранилище (0/5)")
        assertTrue(NpcJobsKit.has("item_chertezh"))
    }

    @Test
    fun t7_fullStashKeepsTheItemInTheBackpack() {
        // Five different items fill the stash, which t6 left empty, up to its limit of 5.
        val codes = listOf("item_medicine_chest", "device_mza", "item_chertezh", "item_maslenka", "item_pruzhina")
        codes.forEachIndexed { i, code ->
            Client.click(icon(code, "Хранилище"))
            Client.waitForText("Хранилище (${i + 1}/5)")
        }
        val bag = Client.gl { hero.inventory.items.size }
        // A sixth item is refused. The sleep gives the server time to answer, and then the stash
        // must still read 5/5 and the backpack its earlier count.
        Client.click(icon("item_medicine_chest_3", "Хранилище"))
        Thread.sleep(1500)
        Client.waitForText("Хранилище (5/5)")
        Client.waitForText("Рюкзак ($bag/50)")
        assertTrue(NpcJobsKit.has("item_medicine_chest_3"))
        esc(2)
    }

    @Test
    fun t8_clanIsCreatedAndALongNameRefused() {
        talk("pennant", "Клан собираешь?")
        answer("Создать клан")
        Client.waitForText("Название клана?")
        // A 19-character name is refused, while "Wolves", with 6 characters, is accepted below.
        Client.type(NpcJobsKit.field("Диалог"), "VeryLongClanNameXYZ")
        Client.click("Ok")
        Client.waitForText("Слишком длинное название.")
        answer("Назад")
        answer("Создать клан")
        Client.type(NpcJobsKit.field("Диалог"), "Wolves")
        Client.click("Ok")
        Client.waitForText("Клан создан.")
    }
}
