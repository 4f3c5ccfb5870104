/*
 * Drives the client as one freshly registered player with no admin rights through a quest, the
 * zone blessing, a refused skill, a level reward, the PDA's map, help and statistics pages, and
 * the HUD's minimap and admin button. The hero is registered once before the class, and every test
 * reuses it, so each test starts from whatever the earlier ones left. NAME_ASCENDING runs the
 * tests by name, t1 to t7, not in the order they are written. Each test that opens the PDA closes
 * it again before it ends.
 */
package com.belvofen.jobs

import com.badlogic.gdx.graphics.glutils.FileTextureData
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.belvofen.jobs.Client.actors
import com.belvofen.jobs.Client.click
import com.belvofen.jobs.Client.game
import com.belvofen.jobs.Client.gl
import com.belvofen.jobs.Client.shows
import com.belvofen.jobs.Client.texts
import com.belvofen.jobs.Client.waitUntil
import com.belvofen.pzocore.repos.SkillsRepo
import com.belvofen.pzocore.ui.dialogs.dialogs.pda.PdaDialog.Tab
import com.belvofen.pzocore.ui.dialogs.dialogs.pda.SectorGridOverlay
import com.belvofen.pzocore.ui.dialogs.dialogs.pda.SkillInfoClickListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters

/** Quests, the blessing and refusals, PDA pages and HUD parts, for a player who is no admin. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class PdaJobsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun hero() {
            // The suffix is the microsecond clock modulo a million, so the name is "pda" plus at
            // most six digits: a nanoTime of 123456789012 gives 123456789 microseconds and the
            // name pda456789.
            Play.registerAs("pda" + System.nanoTime() / 1000 % 1_000_000)
        }

        /** A visible image drawn from the texture file [path]. */
        fun image(path: String): Image? = actors().filterIsInstance<Image>().firstOrNull {
            ((it.drawable as? TextureRegionDrawable)?.region?.texture?.textureData as? FileTextureData)?.fileHandle?.path() == path
        }
    }

    @Test
    fun t1_questIsTrackedInTheHudAndAbandoned() {
        Play.walkTo(7950f, 7550f) // the barman
        waitUntil("the barman in reach") { game.hero!!.targetDialogMapObject != null }
        Client.press("e")
        click(Play.labelWith("Есть работа?"))
        click(Play.labelWith("Возьмусь"))
        Play.waitFor("Договорились, жду клыки.")
        Client.press("Escape")

        Play.tab(Tab.QUESTS)
        Play.clickNow { Play.inPda("Клыки для бармена") }
        click("Отследить")
        Play.closePda()
        Play.waitFor("• Собрано клыков кабана: 0/10")
        assertTrue(shows("Клыки для бармена"))

        Play.tab(Tab.QUESTS)
        Play.clickNow { Play.inPda("Клыки для бармена") }
        click("Отказаться")
        Play.waitFor("Нет активных заданий.")
        // The quests tab reloads the hero from the server: the quest stays gone there too.
        Thread.sleep(1000)
        // Switching to the map and back makes the quests tab load again, and the pause after it
        // gives the reloaded list time to arrive before the check.
        Play.tab(Tab.MAP)
        Play.tab(Tab.QUESTS)
        Thread.sleep(1500)
        assertTrue(shows("Нет активных заданий."))
        Play.closePda()
        assertFalse(shows("Клыки для бармена"))
    }

    @Test
    fun t2_blessingPickRevealsTheCards() {
        waitUntil("the blessing offer") { Play.topPanel.blessingButton.isVisible }
        click(Play.topPanel.blessingButton)
        Play.waitFor("Выберите одно из 6 окон")
        click(Client.label("?"))
        Play.waitFor("Закрыть")
        val rewards = listOf("Премиум 15 мин", "Рем. набор брони", "Рем. набор оружия")
        // The cards count as turned only when six labels in all read one of the three reward
        // names, so even one card still hidden keeps the wait going.
        waitUntil("the cards turned") { texts().count { it in rewards } == 6 }
        click("Закрыть")
        Play.waitGone("Благословение зоны")
        assertFalse(gl { Play.topPanel.blessingButton.isVisible })
    }

    @Test
    fun t3_learningIsRefusedWithoutExperience() {
        Play.tab(Tab.SKILLS)
        Play.waitFor("Опыт Бой: 0 (Свободно: ")
        // Skill 1 is found by reading the private "sd" field of each SkillInfoClickListener. This
        // hero has 0 combat experience, so learning must be refused and skill 1 must stay out of
        // the hero's skills.
        Play.clickNow { Play.withListener<SkillInfoClickListener> { (Play.field(it, "sd") as SkillsRepo.SkillData).id == 1 } }
        click("Изучить")
        Play.waitFor("Недостаточно опыта или не выполнены требования")
        assertFalse(gl { 1 in game.hero!!.skills })
        Play.closePda()
    }

    @Test
    fun t4_levelRewardNeedsItsLevel() {
        Play.tab(Tab.ONLINE)
        Play.waitFor("Статистика")
        Play.clickNow("Награды")
        Play.waitFor("Награды за уровни")
        Thread.sleep(500)
        // The half-second pause gives a second copy of the rewards window time to appear, so a
        // count of exactly one catches a window opened twice.
        assertEquals("one rewards window", 1, Play.count("Награды за уровни"))
        click(Client.label("Аптечки"))
        Play.waitFor("Требуется 5 уровень")
        click("Закрыть")
        Play.waitGone("Награды за уровни")
        Play.closePda()
    }

    @Test
    fun t7_pdaMapHelpAndStatistics() {
        Play.tab(Tab.MAP)
        val grid = actors().filterIsInstance<SectorGridOverlay>().single()
        val fit = gl { grid.width }
        click(Play.smallButtons()[1]) // zoom in
        val zoomed = gl { grid.width }
        assertTrue("zoomed in: $fit -> $zoomed", zoomed > fit)
        val at = gl { grid.x to grid.y }
        Play.dragBy(grid, 60, -60)
        assertNotEquals("the map pans", at, gl { grid.x to grid.y })
        Play.wheel(grid, 2) // zoom out
        assertTrue("the wheel zooms out", gl { grid.width } < zoomed)
        assertTrue(shows("64")) // the numbered sectors

        Play.tab(Tab.HELP)
        Play.waitFor("Управление — Движение")
        assertTrue(shows("1/2"))
        click(">>")
        Play.waitFor("Управление — Бой")
        assertTrue(shows("2/2"))
        click("<<")
        Play.waitFor("Управление — Движение")

        Play.tab(Tab.ONLINE)
        Play.waitFor("Статистика")
        assertTrue(shows("Уровень") && shows("Репутация"))
        Play.closePda()
    }

    @Test
    fun t6_hudMinimapFollowsTheHero() {
        Play.closePda()
        assertTrue("the minimap frame", image("ui/mapfon.png") != null)
        val icon = image("pda/pxy.png") ?: throw AssertionError("no hero on the minimap")
        val before = gl { icon.x }
        // image() matches the Image whose texture was loaded from exactly that file path. Holding
        // d for a second must move the icon to a larger x.
        Client.hold("d", 1000)
        waitUntil("the hero moves on the minimap") { icon.x > before }
    }

    @Test
    fun t5_aPlayerWhoIsNoAdminHasNoAdminButton() {
        // Under name order this runs before t6 and t7. Both things must hold: the admin button is
        // hidden, and no label reads exactly "A", the text Play.adminPanel clicks to open the
        // panel.
        assertFalse(gl { Play.topPanel.adminPanelButton.isVisible })
        assertTrue(texts().none { it == "A" })
    }
}
