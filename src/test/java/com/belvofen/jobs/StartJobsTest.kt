/*
 * Walks one client through start-up in a fixed name order: connect screen, handshake, refused and
 * accepted logins, saved credentials, menu links and exit, then a server that expects another
 * client version. Each test starts from the screen and server state the test before it left, so
 * they run only in this order. freeze pauses or resumes the server process so the client can lose
 * and regain its connection, and restart or replaceStandIn begin a new client or server in
 * between.
 */
package com.belvofen.jobs

import com.badlogic.gdx.Gdx
import com.belvofen.jobs.Client.app
import com.belvofen.jobs.Client.click
import com.belvofen.jobs.Client.fields
import com.belvofen.jobs.Client.shows
import com.belvofen.jobs.Client.waitForText
import com.belvofen.jobs.Client.waitUntil
import com.belvofen.jobs.StartSupport.freeze
import com.belvofen.jobs.StartSupport.heroInGame
import com.belvofen.jobs.StartSupport.submit
import com.belvofen.pzocore.screens.ConnectScreen
import com.belvofen.pzocore.screens.MenuScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters

/** The connect screen, menu, login and registration, saved credentials, menu links and the version mismatch, in the order a player meets them; one client for all. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class StartJobsTest {
    /**
     * JUnit makes a new instance per test, so the login lives in the companion to stay the same
     * for t4, t5 and t6.
     */
    companion object {
        /**
         * Microseconds mod 10,000,000 give at most 7 digits, so a fresh login per run that is
         * never taken before t4; e.g. nanoTime 123456789012345 gives "st6789012".
         */
        val name = "st" + System.nanoTime() / 1000 % 10_000_000
    }

    /**
     * Both menu items must be on screen, not just the screen type, so the menu is ready for
     * clicks.
     */
    private fun menu() = waitUntil("the menu", 40) { app.screen is MenuScreen && shows("ВХОД") && shows("РЕГИСТРАЦИЯ") }

    @Test
    fun t1_startOpensTheWindowAndWaitsOnTheConnectScreen() {
        // The server is frozen before the client starts, so the handshake cannot finish and the
        // client stays on the connect screen.
        Client.startServer()
        freeze(true)
        Client.start()
        waitUntil("the connect screen", 30) { app.screen is ConnectScreen && shows("Ожидание подключения к серверу") && shows("выход") }
        // The window size is read through Client.gl.
        assertEquals(1280 to 720, Client.gl { Gdx.graphics.width to Gdx.graphics.height })
    }

    @Test
    fun t2_handshakeOpensTheMenu() {
        freeze(false)
        menu()
    }

    @Test
    fun t3_tooShortLoginIsRefused() {
        // A two-letter login is refused; two fields still showing means the panel stayed open.
        submit("ВХОД", "ab", "secret1")
        waitForText("Слишком короткий или длинный логин")
        assertEquals(2, fields().size)
        click("НАЗАД")
    }

    @Test
    fun t4_registrationLogsInAndEntersTheGame() {
        menu()
        // Uses the unique login, so registration succeeds the first time and t5 can find it
        // already taken.
        submit("РЕГИСТРАЦИЯ", name, "secret1")
        assertEquals(name, heroInGame())
    }

    /** The server stops answering, the client falls back to the connect screen and, once it answers, to the menu. */
    @Test
    fun t5_wrongPasswordAndTakenLoginAreRefusedThenLoginWorks() {
        // Freezing while in the game makes the client lose the server; the longer wait allows for
        // it to notice.
        freeze(true)
        waitUntil("the connect screen", 45) { app.screen is ConnectScreen && shows("Ожидание подключения к серверу") }
        freeze(false)
        menu()
        submit("ВХОД", name, "wrong12")
        waitForText("Неверный логин или пароль")
        click("НАЗАД")
        // a refused registration brings the panel back for another try
        submit("РЕГИСТРАЦИЯ", name, "secret1")
        waitForText("Такой логин уже зарегистрирован")
        waitUntil("the registration panel") { fields().size == 2 }
        click("НАЗАД")
        submit("ВХОД", name, "secret1")
        assertEquals(name, heroInGame())
    }

    @Test
    fun t6_savedCredentialsAreFilledInAtTheNextStart() {
        // The new client must fill the panel from what the successful login in t5 saved.
        Client.restart()
        menu()
        click("ВХОД")
        waitUntil("the login panel") { fields().size == 2 }
        assertEquals(listOf(name, "secret1"), fields().map { it.text })
        click("НАЗАД")
    }

    @Test
    fun t7_menuLinksAuthorsAndExit() {
        menu()
        // Recording starts before the clicks, and the list keeps click order, so the expected list
        // matches the three clicks one to one.
        val uris = StartSupport.watchUris()
        click("Группа ВК")
        click("Офф. Сайт")
        click("Телеграм")
        assertEquals(listOf("https://vk.example/", "https://site.example/", "https://telegram.example/"), uris)
        click("АВТОРЫ")
        waitForText("РАЗРАБОТЧИКИ")
        click("НАЗАД")
        menu()
        assertFalse(shows("РАЗРАБОТЧИКИ"))
        click("ВЫХОД")
        // After exit the client is gone, so t8 has to restart it.
        Client.waitForExit()
        assertFalse(Client.isRunning())
    }

    @Test
    fun t8_otherServerVersionOffersTheDownload() {
        // The replacing server expects a client version this client does not match, which the
        // connect screen must report.
        val server = StartSupport.replaceStandIn(20)
        try {
            Client.restart()
            waitUntil("the mismatch reply", 30) { app.screen is ConnectScreen && shows("Версия клиента устарела") && shows("Скачать") }
            val uris = StartSupport.watchUris()
            click("Скачать")
            assertEquals(listOf("https://downloads.example"), uris)
        } finally {
            // Runs even when an assertion fails, so the replacing server does not outlive the
            // test.
            server.destroyForcibly().waitFor()
        }
    }
}
