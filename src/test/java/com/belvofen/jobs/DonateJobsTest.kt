/*
 * Checks the PDA donate tab against the balance the server keeps: a buy refused at zero, the
 * top-up notice, and a buy after the admin panel has granted currency. The tests run in name
 * order. t1 needs the balance still at 0, and t3's result of 600 − 500 = 100 depends on nothing
 * having been spent before it.
 */
package com.belvofen.jobs

import com.belvofen.jobs.Client.click
import com.belvofen.jobs.Client.game
import com.belvofen.jobs.Client.gl
import com.belvofen.jobs.Client.waitUntil
import com.belvofen.pzocore.ui.dialogs.dialogs.pda.PdaDialog.Tab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters

/** The PDA donate tab. The balance is raised only through the program's own admin panel. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class DonateJobsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun hero() {
            Play.registerAs("Admin")
        }

        /**
         * Opens the donate tab, picks the background priced at 500 and confirms it. Callers check
         * the outcome and close the PDA themselves.
         */
        fun buyPdaBackground() {
            Play.tab(Tab.DONATE)
            click(Client.label("Фон ПДА: Forest"))
            Play.waitFor("Купить \"Фон ПДА: Forest\" за 500 аномалитов?")
            click("Да")
        }
    }

    @Test
    fun t1_aBuyIsRefusedWhenTheBalanceIsShort() {
        buyPdaBackground()
        Play.waitFor("Недостаточно аномалитов")
        assertTrue(Client.shows("Аномалиты: 0"))
        // A refused buy leaves the hero's PDA background at its default.
        assertEquals("menu/pda.png", gl { game.hero!!.pdaBg })
        Play.closePda()
    }

    @Test
    fun t2_topUpShowsTheManualInstructions() {
        Play.tab(Tab.DONATE)
        click("Купить аномалиты")
        Play.waitFor("Пополнение счёта:")
        assertTrue(Client.shows("3. После оплаты администратор выдаст валюту."))
        click("Ok")
        Play.waitGone("Пополнение счёта:")
        Play.closePda()
    }

    @Test
    fun t3_buyWithAnomalitesGivenByTheAdmin() {
        Play.adminPanel(bottom = true)
        Play.adminGive("100", "600", "Выдать аномалиты")
        Play.waitFor("Выдано 600 аномалитов")
        Play.closeAdminPanel()
        buyPdaBackground()
        Play.waitFor("Покупка совершена")
        // The 600 granted, less the 500 price, leaves 100.
        Play.waitFor("Аномалиты: 100")
        waitUntil("the new PDA background") { game.hero!!.pdaBg == "menu/pda_forest.png" }
        Play.closePda()
    }
}
