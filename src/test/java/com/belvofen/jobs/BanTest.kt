package com.belvofen.jobs

import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.belvofen.jobs.Client.actors
import com.belvofen.jobs.Client.app
import com.belvofen.jobs.Client.click
import com.belvofen.jobs.Client.shows
import com.belvofen.jobs.Client.waitForText
import com.belvofen.jobs.Client.waitUntil
import com.belvofen.jobs.StartSupport.heroInGame
import com.belvofen.jobs.StartSupport.submit
import com.belvofen.pzocore.screens.MenuScreen
import org.junit.Assert.assertFalse
import org.junit.Test

/** A banned player is told the ban's own text when logging in. The admin bans himself in the admin panel. */
class BanTest {
    @Test
    fun bannedLoginShowsTheBanText() {
        val reason = "cheats " + System.nanoTime() % 1000
        Client.start()
        waitUntil("the menu", 40) { app.screen is MenuScreen && shows("РЕГИСТРАЦИЯ") }
        submit("РЕГИСТРАЦИЯ", "Admin", "secret1")
        heroInGame()
        click("A")
        waitForText("Админ-панель")
        Client.type(actors().filterIsInstance<TextField>().first { it.messageText == "Причина бана" }, reason)
        click("Забанить")
        // kicked to the menu with the reason; НАЗАД hides it, ВХОД then logs in again
        waitUntil("the ban in the menu", 20) { app.screen is MenuScreen && shows(reason) }
        click("НАЗАД")
        assertFalse(shows(reason))
        submit("ВХОД", "Admin", "secret1")
        waitForText(reason)
    }
}
