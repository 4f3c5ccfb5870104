package com.belvofen.jobs

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.scenes.scene2d.EventListener
import com.belvofen.jobs.Client.actors
import com.belvofen.jobs.Client.app
import com.belvofen.jobs.Client.click
import com.belvofen.jobs.Client.clickAt
import com.belvofen.jobs.Client.game
import com.belvofen.jobs.Client.gl
import com.belvofen.jobs.Client.texts
import com.belvofen.jobs.Client.waitUntil
import com.belvofen.jobs.Client.xdotool
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.screens.GameScreen
import com.belvofen.pzocore.screens.MenuScreen
import com.belvofen.pzocore.ui.dialogs.dialogs.pda.PdaDialog
import com.belvofen.pzocore.ui.dialogs.dialogs.pda.SmallButtonClickListener
import com.belvofen.pzocore.ui.dialogs.dialogs.pda.StatisticTabButtonClickListener
import com.belvofen.pzocore.ui.dialogs.dialogs.pda.TabButtonClickListener
import com.belvofen.pzocore.ui.hud.RightTopPanel
import org.junit.Assert.assertTrue
import kotlin.math.abs

/** What the PDA, HUD, admin and donate job tests share: the player's moves on those screens. */
object Play {
    /** Registers [name] through the menu, as Client.freshHero does with a generated name. */
    fun registerAs(name: String) {
        Client.start()
        waitUntil("the menu", 40) { app.screen is MenuScreen && Client.shows("РЕГИСТРАЦИЯ") }
        click("РЕГИСТРАЦИЯ")
        waitUntil("the registration fields") { Client.fields().size >= 2 }
        val (login, password) = Client.fields()
        Client.type(login, name)
        Client.type(password, "secret1")
        click("ОК")
        waitUntil("the game screen", 40) { app.screen is GameScreen && game.hero != null && player() != null }
    }

    fun player(): Player? = game.hero?.let { game.remoteObjectProcessor.getObject(it.playerId) as? Player }

    fun labels(): List<Label> = actors().filterIsInstance<Label>()

    /** The first visible label whose text contains [text]. */
    fun labelWith(text: String): Label = labels().firstOrNull { it.text.contains(text) }
        ?: throw AssertionError("no label with \"$text\" on screen: ${texts()}")

    fun count(text: String) = texts().count { it == text }

    /** The first visible label inside the PDA whose text contains [text]. */
    fun inPda(text: String): Label = labels().firstOrNull { gl { it.isDescendantOf(pda) } && it.text.contains(text) }
        ?: throw AssertionError("no label with \"$text\" in the PDA: ${texts()}")

    /** Clicks the label [text] where it is drawn this frame (for pages that rebuild themselves every frame). */
    fun clickNow(text: String) = clickNow { Client.label(text) }

    fun clickNow(find: () -> Actor) {
        val (x, y) = gl { Client.windowPoint(find()) }
        clickAt(x, y)
    }

    fun waitFor(text: String, seconds: Int = 20) = waitUntil("\"$text\" on screen", seconds) {
        actors().filterIsInstance<Label>().any { it.text.contains(text) }
    }

    fun waitGone(text: String, seconds: Int = 20) = waitUntil("\"$text\" gone", seconds) {
        actors().filterIsInstance<Label>().none { it.text.contains(text) }
    }

    /** A field found by its hint or its current text. */
    fun field(hintOrText: String): TextField = actors().filterIsInstance<TextField>()
        .firstOrNull { it.messageText == hintOrText || it.text == hintOrText }
        ?: throw AssertionError("no field \"$hintOrText\"")

    /** A private field of a listener (which tab or skill it stands for). */
    fun field(l: EventListener, name: String): Any? =
        l.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(l)

    /** The first visible actor carrying a listener of type [T] that [match] accepts. */
    inline fun <reified T : EventListener> withListener(crossinline match: (T) -> Boolean = { true }): Actor =
        actors().firstOrNull { a -> a.listeners.any { it is T && match(it) } }
            ?: throw AssertionError("no actor with a ${T::class.simpleName}")

    val hud get() = game.hud!!
    val pda: PdaDialog get() = hud.pdaDialog
    val topPanel: RightTopPanel get() = actors().filterIsInstance<RightTopPanel>().first()

    fun openPda() {
        if (gl { pda.stage != null }) return
        Client.press("p")
        waitUntil("the PDA") { pda.stage != null }
    }

    fun closePda() {
        if (!gl { pda.stage != null }) return
        Client.press("Escape")
        waitUntil("the PDA closed") { pda.stage == null }
    }

    fun tab(tab: PdaDialog.Tab) {
        openPda()
        click(actors().first { a ->
            a.listeners.any { (it is TabButtonClickListener || it is StatisticTabButtonClickListener) && field(it, "tab") == tab }
        })
    }

    /** The PDA's small buttons, top to bottom: close, zoom in, zoom out. */
    fun smallButtons(): List<Actor> = actors().filter { a -> a.listeners.any { it is SmallButtonClickListener } }
        .sortedByDescending { gl { it.y } }

    /** Walks with the keys towards ([x], [y]) until the hero stands within [near] of it. */
    fun walkTo(x: Float, y: Float, near: Float = 25f) {
        repeat(4) {
            val p = gl { player()!!.let { it.x to it.y } }
            val dx = x - p.first
            val dy = y - p.second
            if (abs(dx) <= near && abs(dy) <= near) return
            if (abs(dx) > near / 2) Client.hold(if (dx < 0) "a" else "d", (abs(dx) / 150f * 1000).toLong())
            if (abs(dy) > near / 2) Client.hold(if (dy < 0) "s" else "w", (abs(dy) / 150f * 1000).toLong())
            Thread.sleep(500)
        }
        val p = gl { player()!!.let { it.x to it.y } }
        assertTrue("the hero at $p, not near ($x, $y)", abs(x - p.first) <= near && abs(y - p.second) <= near)
    }

    /** Rolls the mouse wheel [n] times over the actor (down when [n] > 0). */
    fun wheel(over: Actor, n: Int) {
        val (x, y) = Client.windowPoint(over)
        xdotool("mousemove", "$x", "$y")
        repeat(abs(n)) { xdotool("click", if (n > 0) "5" else "4"); Thread.sleep(60) }
        Thread.sleep(300)
    }

    /** Opens the admin panel with its "A" button and scrolls it to its [bottom] or top with the wheel. */
    fun adminPanel(bottom: Boolean) {
        if (!Client.shows("Админ-панель")) click("A")
        waitFor("Онлайн: ")
        val pane = gl { generateSequence<Actor>(Client.label("— Бан —")) { it.parent }.first { it is ScrollPane } }
        val (x, y) = Client.windowPoint(pane, 0.93f, 0.5f)
        clickAt(x, y)
        repeat(15) { xdotool("click", if (bottom) "5" else "4"); Thread.sleep(40) }
        Thread.sleep(300)
    }

    fun closeAdminPanel() {
        click(Client.label("Закрыть"))
        waitGone("Админ-панель")
    }

    /** Types [text] into the admin panel field that shows [current] and presses the button [button] of its row. */
    fun adminGive(current: String, text: String, button: String) {
        Client.type(field(current), text)
        click(button)
    }

    fun dragBy(over: Actor, dx: Int, dy: Int) {
        val (x, y) = Client.windowPoint(over)
        xdotool("mousemove", "$x", "$y")
        xdotool("mousedown", "1")
        for (i in 1..5) { xdotool("mousemove", "${x + dx * i / 5}", "${y + dy * i / 5}"); Thread.sleep(60) }
        xdotool("mouseup", "1")
        Thread.sleep(300)
    }
}
