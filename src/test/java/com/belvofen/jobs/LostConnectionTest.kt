package com.belvofen.jobs

import com.belvofen.jobs.Client.app
import com.belvofen.jobs.Client.shows
import com.belvofen.jobs.Client.waitUntil
import com.belvofen.jobs.StartSupport.heroInGame
import com.belvofen.jobs.StartSupport.submit
import com.belvofen.pzocore.screens.ConnectScreen
import com.belvofen.pzocore.screens.MenuScreen
import org.junit.Assert.assertEquals
import org.junit.Test

/** The stand-in stops; no pong for 30 s brings the connect screen; the restarted stand-in brings the menu back. */
class LostConnectionTest {
    @Test
    fun stoppedServerFallsBackToConnectScreenAndRestartedServerBringsTheMenu() {
        val name = Client.freshHero("lc")
        Client.stopServer()
        // "выход" is found only on the stage that takes the player's input
        waitUntil("the connect screen", 45) { app.screen is ConnectScreen && shows("Ожидание подключения к серверу") && shows("выход") }
        Client.startServer()
        waitUntil("the menu", 40) { app.screen is MenuScreen && shows("РЕГИСТРАЦИЯ") }
        submit("РЕГИСТРАЦИЯ", name, "secret1")
        assertEquals(name, heroInGame())
    }
}
