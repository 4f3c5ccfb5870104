package com.belvofen.jobs

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputMultiplexer
import com.badlogic.gdx.InputProcessor
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.belvofen.pzocore.AppContext
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.screens.GameScreen
import com.belvofen.pzocore.screens.MenuScreen
import com.belvofen.pzodesktop.DesktopLauncher
import org.junit.Assert.fail
import java.io.File
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The program as a player runs it: the stand-in server in its own process, the client started by
 * DesktopLauncher.main in a real window (the tests run under Xvfb), and input typed and clicked
 * through xdotool. One client serves every test; each test brings it to the state it needs.
 */
object Client {
    val port = 20000 + (ProcessHandle.current().pid() % 20000).toInt()
    private var server: Process? = null
    private var launcher: Thread? = null
    private var started = false

    val app: AppContext get() = Gdx.app.applicationListener as AppContext
    val game: GameState get() = app.listener as GameState

    fun startServer() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        server = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Dpzo.server.port=$port",
            "-Dpzo.assets=" + File("").absolutePath, "stub.ServerKt")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(File("../target/stand-in-server.log")))
            .start()
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
            Thread.sleep(200)
        }
        fail("the stand-in server did not start")
    }

    fun stopServer() {
        server?.destroyForcibly()?.waitFor()
        server = null
    }

    /** Starts the program as its launcher does, once; again after it was closed. */
    fun start() {
        if (server == null) startServer()
        if (launcher?.isAlive == true) return
        System.setProperty("pzo.server.host", "127.0.0.1")
        System.setProperty("pzo.server.port", "$port")
        val before = Gdx.app
        launcher = thread(name = "launcher") { DesktopLauncher.main(arrayOf()) }
        poll("the window", 60) { Gdx.app != null && Gdx.app !== before && runCatching { app.screen != null }.getOrDefault(false) }
        if (!started) {
            started = true
            Runtime.getRuntime().addShutdownHook(Thread { stopServer() })
        }
    }

    fun isRunning() = launcher?.isAlive == true

    /**
     * Closes the window as the player would and starts the program again in this JVM. The client's
     * caches (textures, sounds) outlive its first window, so use it only to look at the menu.
     */
    fun restart() {
        if (isRunning()) {
            gl { Gdx.app.exit() }
            waitForExit()
        }
        start()
    }

    /**
     * A new hero, registered through the menu, standing in the game screen. Each test class runs in
     * its own JVM (see the pom), so this is called once per class, from the menu.
     */
    fun freshHero(prefix: String = "h"): String {
        start()
        waitUntil("the menu", 40) { app.screen is MenuScreen && shows("РЕГИСТРАЦИЯ") }
        click("РЕГИСТРАЦИЯ")
        waitUntil("the registration form") { fields().size == 2 }
        val (login, password) = fields()
        // The login field takes ten characters.
        val name = (prefix + (System.nanoTime() / 1000 % 10_000_000)).take(10)
        type(login, name)
        type(password, "secret1")
        click("ОК")
        waitUntil("the game screen", 40) { app.screen is GameScreen && game.hero != null }
        return name
    }

    fun waitForExit(seconds: Int = 20) {
        launcher?.join(seconds * 1000L)
    }

    /** Runs [block] on the render thread (the launcher's, which runs the loop) and returns its result. */
    fun <T> gl(block: () -> T): T {
        if (Thread.currentThread() === launcher) return block()
        val result = CompletableFuture<T>()
        Gdx.app.postRunnable {
            try {
                result.complete(block())
            } catch (t: Throwable) {
                result.completeExceptionally(t)
            }
        }
        return result.get(30, TimeUnit.SECONDS)
    }

    private fun poll(what: String, seconds: Int, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            if (cond()) return
            Thread.sleep(100)
        }
        fail("timed out waiting for $what")
    }

    /** Waits until [cond], checked on the render thread, holds. */
    fun waitUntil(what: String, seconds: Int = 20, cond: () -> Boolean) = poll(what, seconds) { gl(cond) }

    private fun stages(p: InputProcessor?): List<Stage> = when (p) {
        is Stage -> listOf(p)
        is InputMultiplexer -> p.processors.flatMap { stages(it) }
        else -> emptyList()
    }

    private fun visible(a: Actor): Boolean {
        var x: Actor? = a
        while (x != null) {
            if (!x.isVisible) return false
            x = x.parent
        }
        return a.stage != null
    }

    private fun walk(a: Actor): Sequence<Actor> =
        if (a is Group) sequenceOf(a) + a.children.asSequence().flatMap { walk(it) } else sequenceOf(a)

    /** Every visible actor on the stages that take the player's input. */
    fun actors(): List<Actor> = gl { stages(Gdx.input.inputProcessor).flatMap { walk(it.root).filter(::visible).toList() } }

    /** Visible label texts, on the stages that take input. */
    fun texts(): List<String> = actors().filterIsInstance<Label>().map { it.text.toString() }

    fun shows(text: String) = texts().any { it.contains(text) }

    fun waitForText(text: String, seconds: Int = 20) = poll("\"$text\" on screen", seconds) { shows(text) }

    fun label(text: String): Label = actors().filterIsInstance<Label>().firstOrNull { it.text.toString() == text }
        ?: throw AssertionError("no \"$text\" on screen: ${texts()}")

    /** Where [actor]'s centre is in window pixels, top-left origin. */
    fun windowPoint(actor: Actor, fx: Float = 0.5f, fy: Float = 0.5f): Pair<Int, Int> = gl {
        val p = actor.localToStageCoordinates(Vector2(actor.width * fx, actor.height * fy))
        actor.stage.stageToScreenCoordinates(p)
        p.x.toInt() to p.y.toInt()
    }

    fun xdotool(vararg args: String) {
        val p = ProcessBuilder(listOf("xdotool") + args).redirectErrorStream(true).start()
        if (!p.waitFor(10, TimeUnit.SECONDS) || p.exitValue() != 0) fail("xdotool ${args.toList()}: " + p.inputStream.bufferedReader().readText())
    }

    fun clickAt(x: Int, y: Int, button: Int = 1) {
        xdotool("mousemove", "$x", "$y")
        Thread.sleep(80)
        xdotool("click", "$button")
        Thread.sleep(250)
    }

    fun click(actor: Actor) {
        val (x, y) = windowPoint(actor)
        clickAt(x, y)
    }

    fun click(text: String) = click(label(text))

    /** Clicks into [field] and types [text] as keys. */
    fun type(field: TextField, text: String) {
        click(field)
        gl { field.text = "" }
        xdotool("type", "--delay", "30", text)
        Thread.sleep(200)
    }

    fun fields(): List<TextField> = actors().filterIsInstance<TextField>()

    /** Holds [key] (an X key name such as w or Shift_L) for [ms] milliseconds. */
    fun hold(key: String, ms: Long) {
        xdotool("keydown", key)
        Thread.sleep(ms)
        xdotool("keyup", key)
        Thread.sleep(100)
    }

    fun press(key: String) {
        xdotool("key", key)
        Thread.sleep(250)
    }
}
