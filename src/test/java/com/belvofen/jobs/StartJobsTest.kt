package com.belvofen.jobs

import com.belvofen.jobs.Client.click
import com.belvofen.jobs.Client.fields
import com.belvofen.jobs.Client.type
import com.belvofen.jobs.Client.waitForText
import com.belvofen.jobs.Client.waitUntil
import com.belvofen.pzocore.screens.GameScreen
import org.junit.Test

class StartJobsTest {
    @Test
    fun registrationLogsInAndEntersTheGame() {
        Client.start()
        waitForText("РЕГИСТРАЦИЯ", 40)
        click("РЕГИСТРАЦИЯ")
        val (login, password) = fields()
        val name = "reg" + (System.nanoTime() % 100000)
        type(login, name)
        type(password, "secret1")
        click("ОК")
        waitUntil("the game screen", 30) { Client.app.screen is GameScreen && Client.game.hero != null }
    }
}
