/*
 * Drives the inventory window with keys and clicks on a hero fresh from registration. Each outcome
 * is checked in the hero's inventory model, read on the render thread, rather than only on screen.
 * The tests run in name order: a_ and b_ work on the starting items, and c_ routes a whole
 * inventory push into the response handler, which replaces whatever the earlier tests left. After
 * each test the window is closed, so open() always starts from the closed inventory.
 */
package com.belvofen.jobs

import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.belvofen.jobs.Client.click
import com.belvofen.jobs.Client.game
import com.belvofen.jobs.Client.gl
import com.belvofen.jobs.Client.press
import com.belvofen.jobs.Client.shows
import com.belvofen.jobs.Client.waitForText
import com.belvofen.jobs.Client.waitUntil
import com.belvofen.jobs.Me.all
import com.belvofen.jobs.Me.hero
import com.belvofen.jobs.Me.icon
import com.belvofen.jobs.Me.items
import com.belvofen.pzocore.mapobjects.Korobka
import com.belvofen.pzocore.ui.hud.FastUseClickListener
import com.belvofen.pzoprotocol.items.EmptyFieldBin
import com.belvofen.pzoprotocol.items.InventoryBin
import com.belvofen.pzoprotocol.items.ItemBin
import com.belvofen.pzoprotocol.items.SyncInventoryResponseBin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters

/** The inventory (I): item cards, use, wear into the fast slots 1–4, take off, split and drop. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class InventoryJobsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun start() {
            Client.freshHero("inv")
        }
    }

    @After
    fun closeInventory() {
        // Escape is pressed only while the inventory is on a stage; the wait then covers the
        // closing.
        if (gl { inventory.stage != null }) press("Escape")
        waitUntil("the inventory closed") { inventory.stage == null }
    }

    /**
     * Read on the render thread each time, because the HUD belongs to the game state.
     */
    private val inventory get() = gl { game.hud!!.inventory }

    private fun open(code: String) {
        // Waits for the window's running actions to finish before checking whether it is open, so
        // an open or close still in progress is not taken for the final state.
        waitUntil("the inventory not fading") { !inventory.hasActions() }
        if (gl { inventory.stage == null }) press("i")
        waitUntil("the inventory open") { inventory.stage != null }
        click(icon(code, inventory))
    }

    /**
     * Sums the counts over all stacks of the code: stacks of 19 and 11 give 30.
     */
    private fun count(code: String, fast: Boolean = false) = items(code, fast).sumOf { it.count }

    @Test
    fun a_usesWearsTakesOffSplitsAndDrops() {
        open("item_medicine_chest")
        // The card shows the starting stack of three medkits together with its total weight.
        waitForText("x 3 = 0.60 кг")
        click("Использовать")
        waitUntil("a medkit used") { count("item_medicine_chest") == 2 }

        open("item_medicine_chest")
        click("Экипировать")
        waitUntil("the medkits in fast slot 1") { count("item_medicine_chest", fast = true) == 2 }
        press("Escape")
        press("1")
        waitUntil("key 1 using one") { count("item_medicine_chest", fast = true) == 1 }
        // The fast slot is the only image carrying a FastUseClickListener. single() fails if there
        // is none or more than one.
        val slot = Client.actors().filterIsInstance<Image>().single { i -> i.listeners.any { it is FastUseClickListener } }
        click(slot)
        waitUntil("the fast slot used up") { hero.inventory.equip.isEmpty }

        open("armor_jacket_3")
        click("В рюкзак")
        waitUntil("the jacket in the backpack") { hero.inventory.armor == null && count("armor_jacket_3") == 1 }

        open("item_ammo_9x19")
        click("Разделить")
        click("+10")
        click("Ок")
        // Sorting the counts makes the check independent of which stack ends up holding the
        // split-off part.
        waitUntil("the ammo split 19 + 11") { items("item_ammo_9x19").map { it.count }.sorted() == listOf(11, 19) }

        open("item_chertezh")
        click("Выбросить")
        // A dropped item appears on the map as a Korobka whose fields[5] holds the item code.
        waitUntil("the drawing on the ground") { count("item_chertezh") == 0 && all<Korobka>().any { it.fields[5] == "item_chertezh" } }
    }

    @Test
    fun b_aCardOffersOnlyWhatItsItemAllows() {
        open("item_pruzhina")
        waitForText("Выбросить")
        assertFalse(Client.texts().any { it in setOf("Использовать", "Экипировать", "Разделить", "В рюкзак") })
        // The point is a fixed window position, so this depends on the window size used by the
        // tests.
        Client.clickAt(60, 650) // a tap beside the card closes it
        waitUntil("the card closed") { !shows("Выбросить") }

        open("weapon_pistolet_1")
        waitUntil("the worn gun's card") { "В рюкзак" in Client.texts() }
        assertFalse(Client.texts().any { it in setOf("Экипировать", "Использовать") })
    }

    @Test
    fun c_aPushedInventoryDropsUnknownCodesAndKeepsTheRest() {
        val empty = EmptyFieldBin()
        // The gun's fourth and fifth arguments come back as bullets 5 and dur 40 in the assertion
        // below.
        val gun = ItemBin(900, "weapon_pistolet_1", 1, 5, 40, 100)
        val items = listOf(ItemBin(901, "no_such_item", 1, 0, 0, 0), ItemBin(902, "item_ammo_9x19", 17, 0, 0, 0))
        val push = SyncInventoryResponseBin(InventoryBin(gun, empty, empty, empty, empty, empty, empty, empty, items, emptyList()))
        // The push is routed on the render thread, as a server message would be.
        gl { game.responseHandler.route(push) }
        // Item 901 has an unknown code and is dropped. Only 902 stays, with its count of 17.
        waitUntil("the pushed inventory") { hero.inventory.items.map { it.id } == listOf(902) }
        gl {
            assertEquals(17, hero.inventory.items.first().count)
            assertEquals(listOf(5, 40), hero.inventory.gun!!.let { listOf(it.bullets, it.dur) })
        }
    }
}
