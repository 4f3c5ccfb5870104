/*
 * Drives an admin hero, whose chat commands give experience, perks, items and teleports, through
 * the artifact apparatus, the weapon workbench and the MZA artifact search. The tests run in name
 * order and build on each other: t1 sees refusals before anything is given, t2 and t3 get what
 * they need by chat, and t5 picks up the same artifact type that t2 used up. apparatus and
 * workbench walk to a spot, press E and open a dialog; catchOnce reads private fields of the MZA
 * dialog through reflection to time a click of its moving slider.
 */
package com.belvofen.jobs

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.belvofen.jobs.NpcJobsKit.chat
import com.belvofen.jobs.NpcJobsKit.esc
import com.belvofen.jobs.NpcJobsKit.has
import com.belvofen.jobs.NpcJobsKit.hero
import com.belvofen.jobs.NpcJobsKit.icon
import com.belvofen.pzocore.mapobjects.ArtifactSignal
import com.belvofen.pzocore.ui.dialogs.MzaDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import kotlin.math.abs

/**
 * The apparatus (synthesis, charge), the workbench and the MZA search. The hero is an admin, so the
 * stand-in's "/give" and "/tp" bring the level, perk, artifacts and parts and the far-off apparatus spot.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class WorkbenchJobsTest {
    /**
     * enter runs once before all tests, so every test shares the same hero and inventory.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun enter() {
            NpcJobsKit.namedHero("Admin")
        }

        /**
         * The tier-one artifact fed five times into synthesis in t2 and expected in the backpack
         * after the MZA search in t5.
         */
        private const val ART = "art_potok_t1_2"
    }

    private fun apparatus(button: String) {
        chat("/tp 15505 470")
        // Only x is compared, within 5 units, as a sign that the teleport arrived before E is
        // pressed.
        Client.waitUntil("the apparatus spot") { abs(NpcJobsKit.me()!!.x - 15505f) < 5f }
        Client.press("e")
        Client.waitForText("Синтезировать")
        Client.click(button)
        // A fixed pause so the dialog can react to the button before the caller looks for its
        // answer.
        Thread.sleep(800)
    }

    @Test
    fun t1_apparatusNeedsLevel18AndTheChargePerk() {
        // Runs first, before any experience or perk is given, so both refusals must appear.
        apparatus("Синтезировать")
        Client.waitForText("Требуется 18 уровень для синтеза артефактов")
        Client.click("Закрыть")
        apparatus("Зарядить")
        Client.waitForText("Требуется перк Есть заряд")
        Client.click("Закрыть")
    }

    @Test
    fun t2_synthesisMakesTheNextTier() {
        // The chat line holds 60 characters.
        chat("/give exp:200000 $ART $ART")
        // Two /give lines bring five artifacts: two with the experience and three more.
        chat("/give $ART $ART $ART")
        // Waits for the exact count of 5 so the five synthesis clicks below find an artifact each
        // time.
        Client.waitUntil("level 18 and five artifacts") { hero.level >= 18 && hero.inventory.items.count { it.template.typeItem == ART } == 5 }
        apparatus("Синтезировать")
        Client.waitForText("Инвентарь (клик по артефакту — в слоты)")
        // Each click moves one artifact into a synthesis slot; the pause lets the slot fill before
        // the next click.
        repeat(5) {
            Client.click(icon(ART, "Синтез"))
            Thread.sleep(700)
        }
        Client.click("Синтезировать")
        Client.waitForText("Идет синтез")
        Client.waitForText("Синтез прошёл успешно", 30)
        // All five inputs are used up and one next-tier artifact comes back.
        assertTrue(has("art_potok_t2_1") && !has(ART))
        esc()
    }

    @Test
    fun t3_chargeFillsAnEmptyArtifact() {
        chat("/give skill:30 art_veter art_mgla")
        // The hero's skills must contain 30 and the Mgla must be in the backpack before the
        // apparatus is opened.
        Client.waitUntil("the perk and the artifacts") { 30 in hero.skills && NpcJobsKit.has("art_mgla") }
        apparatus("Зарядить")
        Client.waitForText("Артефакт с истёкшим зарядом + 1 Мгла. Результат: тот же артефакт заряженный. Шанс 100%.")
        // the Mgla first: the dialog still puts the artifact in the artifact's slot
        Client.click(icon("art_mgla", "Заряд"))
        Thread.sleep(700)
        Client.click(icon("art_veter", "Заряд"))
        Thread.sleep(700)
        Client.click("Зарядить")
        Client.waitForText("Заряд прошёл успешно", 30)
        // Success is checked by the Mgla being used up while the Veter artifact stays in the
        // backpack.
        Client.waitUntil("a charged artifact") { !has("art_mgla") && hero.inventory.items.any { it.template.typeItem == "art_veter" } }
        esc()
    }

    private fun workbench() {
        chat("/tp 8270 7490")
        Client.waitUntil("the workbench") { abs(NpcJobsKit.me()!!.x - 8270f) < 5f }
        Client.press("e")
        Client.waitForText("Выберите оружие")
        // Picks the pistol in the weapon list, which opens its modification view.
        Client.click(icon("weapon_pistolet_1", "Верстак: модификация"))
    }

    @Test
    fun t4_workbenchModifiesTheGun() {
        workbench()
        // The first visit, before any parts are given, must be refused.
        Client.waitForText("Не хватает ингредиентов или места в рюкзаке")
        esc()
        chat("/give item_maslenka*4 item_pruzhina*9 item_detail_p1*10")
        Client.waitUntil("the parts") { NpcJobsKit.has("item_detail_p1") }
        // A second visit, now with the parts in the backpack.
        workbench()
        Client.click("Модифицировать")
        Client.waitForText("Идёт модификация оружия")
        Client.waitForText("Успех", 40)
        Client.waitUntil("the modified gun") { hero.inventory.gun?.template?.typeItem == "weapon_pistolet_1_mod" }
        esc()
    }

    /**
     * Dereferences the HUD with !!, so it throws if the game has no HUD yet.
     */
    private val mza: MzaDialog get() = Client.game.hud!!.mzaDialog

    /**
     * Reads a private field by reflection; the cast is unchecked, so a wrong T only fails where
     * the value is used.
     */
    private fun <T> field(o: Any, name: String): T = o.javaClass.getDeclaredField(name).let { it.isAccessible = true; it.get(o) } as T

    /** Opens the MZA slider and clicks once the slider is where [wanted] says (given its next-frame x and the zone). */
    private fun catchOnce(wanted: (Float, Float, Float) -> Boolean) {
        // The private icon is read on the render thread, the same as the slider fields below.
        val icon = Client.gl { field<Image>(Client.game.hud!!, "mzaIcon") }
        Client.waitUntil("the blinking MZA icon") { icon.isVisible }
        Client.click(icon)
        // Waits for the dialog on a stage and a signal id above zero, so the slider has a signal
        // to search.
        Client.waitUntil("the MZA slider") { mza.stage != null && field<Int>(mza, "signalId") > 0 }
        val (x, y) = Client.windowPoint(mza)
        // Puts the real pointer over the dialog so the xdotool click below lands on it.
        Client.xdotool("mousemove", "$x", "$y")
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            val hit = Client.gl {
                val slider = field<Image>(mza, "slider")
                // Predicts where the slider's centre will be one frame later, so the click lands
                // on the frame it judged; e.g. x 100, width 20, dir 1, speed 300, delta 0.016
                // gives 110 + 4.8 = 114.8.
                val next = slider.x + slider.width / 2 + field<Float>(mza, "dir") * field<Float>(mza, "currentSpeed") * Gdx.graphics.deltaTime
                wanted(next, field(mza, "zoneCenterX"), field(mza, "zoneHalf"))
            }
            if (hit) {
                Client.xdotool("click", "1")
                // Returns only once the dialog has closed, so the next catchOnce opens it again
                // from the start.
                Client.waitUntil("the slider closed") { mza.stage == null }
                return
            }
        }
        throw AssertionError("the slider never came where wanted")
    }

    @Test
    fun t5_mzaSearchMissesOutsideAndPicksUpInsideTheGreenZone() {
        val signal = NpcJobsKit.objects().filterIsInstance<ArtifactSignal>().single()
        chat("/tp ${signal.x.toInt()} ${signal.y.toInt() + 30}")
        // A miss must be more than 60 units past the zone edge, so a frame's lag still leaves it
        // outside.
        catchOnce { next, zone, half -> abs(next - zone) > half + 60f }
        Client.waitForText("Не попал в зелёную зону")
        // After the miss the same single signal is still on the map.
        assertEquals(listOf(signal.id), NpcJobsKit.objects().filterIsInstance<ArtifactSignal>().map { it.id })
        repeat(15) {
            // Once the signal is gone the remaining tries do nothing; up to 15 inside-zone catches
            // are allowed, because one catch need not be enough.
            if (!Client.gl { Client.game.remoteObjectProcessor.getObject(signal.id) != null }) return@repeat
            // Only the inner 60% of the zone counts, so timing drift still lands inside the green.
            catchOnce { next, zone, half -> abs(next - zone) < half * 0.6f }
            Thread.sleep(1500)
        }
        // Success means the signal has left the map and an artifact of the t2 type is in the
        // backpack.
        Client.waitUntil("the artifact in the backpack") { Client.game.remoteObjectProcessor.getObject(signal.id) == null && has(ART) }
    }
}
