/*
 * Uses the admin Orwin's chat commands to make the server push weather, time of day, emission
 * phases, a map switch and a kick, and checks what the client shows for each. The hero is entered
 * once before all tests, and name order keeps the kick last because it sends the client back to
 * the menu.
 */
package com.belvofen.jobs

import com.belvofen.jobs.NpcJobsKit.chat
import com.belvofen.pzocore.mapobjects.units.Npc
import com.belvofen.pzocore.screens.MenuScreen
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters

/** What the server pushes during play; an admin's chat commands make the stand-in push it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class WorldPushJobsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun enter() {
            // The name is the one the last test kicks.
            NpcJobsKit.namedHero("Orwin")
        }
    }

    /**
     * Counts NPCs among the objects the client currently holds; the map switch checks it at 5 and
     * 0.
     */
    private fun npcs() = NpcJobsKit.objects().count { it is Npc }

    @Test
    fun t1_rainAndNightFollowTheServer() {
        // /rain is sent twice; the second one must make the rain stop.
        chat("/rain")
        Client.waitUntil("rain") { Client.game.weatherState.isRaining }
        chat("/time 0")
        Client.waitForText("Ночь")
        chat("/time 43200")
        Client.waitForText("День")
        chat("/rain")
        // The longer wait allows for the rain to stop.
        Client.waitUntil("the rain to stop", 30) { !Client.game.weatherState.isRaining }
    }

    @Test
    fun t2_emissionWarnsThenRuns() {
        chat("/emission 1")
        Client.waitForText("До выброса 0:30")
        chat("/emission 3")
        Client.waitForText("Идёт выброс")
        chat("/emission 0")
        Client.waitUntil("the emission over") { !Client.shows("выброс") }
    }

    @Test
    fun t3_mapSwitchTakesTheObjectsAwayAndBack() {
        // The NPC count is taken as 5 on "map" before the switch.
        Client.waitUntil("the NPCs") { npcs() == 5 }
        chat("/map map-battle-3")
        Client.waitUntil("the other map") { Client.game.currentMapId == "map-battle-3" && npcs() == 0 && NpcJobsKit.me() != null }
        Client.waitForText("Для движения воспользуйтесь джойстиком")
        // Closes the hint dialog shown on entering the other map.
        Client.click("Ok")
        chat("/map")
        // /map with no name must bring the hero back to "map" and its 5 NPCs.
        Client.waitUntil("the NPCs back") { Client.game.currentMapId == "map" && npcs() == 5 }
    }

    @Test
    fun t4_kickSendsThePlayerToTheMenuWithTheReason() {
        chat("/kick Orwin")
        // The kick sends the client to the menu, and the server's reason must be shown there.
        Client.waitUntil("the menu") { Client.app.screen is MenuScreen }
        Client.waitForText("Вы отключены администратором")
    }
}
