/*
 * Kills the hero with an admin chat command and checks both choices on the death overlay:
 * respawning at once, and waiting for help until the server respawns the hero. The tests run in
 * name order, and each one starts with die(), so t2 kills the hero again after t1 has revived it.
 */
package com.belvofen.jobs

import com.belvofen.jobs.NpcJobsKit.chat
import com.belvofen.jobs.NpcJobsKit.me
import com.belvofen.pzocore.mapobjects.units.Player
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters

/** The death overlay and the two choices; the stand-in's "/kill" (typed by an admin) kills the hero. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class DeathJobsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun enter() {
            // The hero is registered under this fixed name, not through freshHero, because only
            // listed names may type the server's commands.
            NpcJobsKit.namedHero("Keeper")
        }
    }

    private fun dead() = Client.gl { me()!!.currentState is Player.State.Dead }

    private fun die() {
        chat("/kill")
        Client.waitForText("Персонаж погиб")
        Client.waitForText("Ожидание возрождения")
        // The respawn button gets 30 s, not the default 20.
        Client.waitForText("На респ", 30)
    }

    @Test
    fun t1_respawnNowRevivesAtTheSpawn() {
        die()
        Client.click("На респ")
        Client.waitUntil("the hero alive") { me()!!.currentState !is Player.State.Dead && me()!!.life.life > 0f }
        Client.waitUntil("the overlay gone") { !Client.shows("Персонаж погиб") }
    }

    @Test
    fun t2_waitForHelpCountsDownThenTheServerRespawns() {
        die()
        Client.click("Ждать помощи")
        Client.waitForText("Ожидаем помощи")
        // After three seconds the hero must still be dead, so the later respawn comes from the
        // server's countdown and not from the click; 45 s leaves room for the 30 s countdown.
        Thread.sleep(3000)
        assertTrue(dead())
        Client.waitUntil("the respawn after 30 s", 45) { !dead() }
        assertFalse(Client.shows("Персонаж погиб"))
    }
}
