/*
 * Gives the hero 4500 experience through the admin panel before any test runs. It then claims the
 * level-5 medkit reward and learns skill 1 in the PDA with that experience. Name order runs t1,
 * the reward, before t2, the skill, and both reuse the one hero.
 */
package com.belvofen.jobs

import com.belvofen.jobs.Client.click
import com.belvofen.jobs.Client.game
import com.belvofen.jobs.Client.gl
import com.belvofen.jobs.Client.waitUntil
import com.belvofen.pzocore.repos.SkillsRepo
import com.belvofen.pzocore.ui.dialogs.dialogs.pda.PdaDialog.Tab
import com.belvofen.pzocore.ui.dialogs.dialogs.pda.SkillInfoClickListener
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters

/** Learning a skill in the PDA and claiming a level reward, with experience given by the admin panel. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ProgressJobsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun hero() {
            Play.registerAs("Admin")
            Play.adminPanel(bottom = true)
            // The panel is scrolled to its bottom, and the field still showing 500 gets 4500. The
            // hero must reach level 5 before the tests run, because the reward claimed in t1
            // requires it.
            Client.type(Play.field("500"), "4500")
            click("OK")
            Play.waitFor("Выдано 4500 опыта")
            Play.closeAdminPanel()
            waitUntil("level 5") { game.hero!!.level == 5 }
        }

        fun hunterSkill() = Play.withListener<SkillInfoClickListener> { (Play.field(it, "sd") as SkillsRepo.SkillData).id == 1 }
    }

    @Test
    fun t2_learnASkillInThePda() {
        Play.tab(Tab.SKILLS)
        Play.waitFor("Опыт Бой: 4500 (Свободно: ")
        Play.clickNow { hunterSkill() }
        click("Изучить")
        // The wait for "4400)" checks the free combat experience after learning: 4500 before,
        // minus 100 spent on skill 1, leaves 4400.
        Play.waitFor("4400)")
        assertTrue(gl { 1 in game.hero!!.skills })
        Play.clickNow { hunterSkill() }
        Play.waitFor("Изучено")
        click("Закрыть")
        Play.closePda()
    }

    @Test
    fun t1_claimALevelReward() {
        Play.tab(Tab.ONLINE)
        Play.clickNow("Награды")
        Play.waitFor("Награды за уровни")
        click(Client.label("Аптечки"))
        Play.waitFor("Награда получена")
        Play.waitFor("ПОЛУЧЕНО")
        assertTrue(gl { 0 in game.hero!!.levelRewardsClaimed })
        waitUntil("the medkits") { game.hero!!.inventory.items.any { it.template.typeItem == "item_medicine_chest_3" } }
        click(Client.label("Аптечки"))
        Play.waitFor("Уже получено")
        click("Закрыть")
        Play.waitGone("Награды за уровни")
        Play.closePda()
    }
}
