package com.belvofen.jobs

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Net
import com.belvofen.jobs.Client.app
import com.belvofen.jobs.Client.click
import com.belvofen.jobs.Client.fields
import com.belvofen.jobs.Client.game
import com.belvofen.jobs.Client.type
import com.belvofen.jobs.Client.waitUntil
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.screens.GameScreen
import org.junit.Assert.fail
import java.io.File
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

/** Helpers of the start-up job tests (StartJobsTest, LostConnectionTest, BanTest). */
object StartSupport {
    /** The stand-in server process Client started in this JVM. */
    private fun standIn(): ProcessHandle = ProcessHandle.current().children()
        .filter { runCatching { File("/proc/${it.pid()}/cmdline").readText().contains("stub.ServerKt") }.getOrDefault(false) }.findFirst()
        .orElseThrow { AssertionError("no stand-in server running") }

    /** Stops (SIGSTOP) or resumes (SIGCONT) the stand-in: while stopped it keeps its port but answers nothing. */
    fun freeze(on: Boolean) {
        val p = ProcessBuilder("kill", if (on) "-STOP" else "-CONT", standIn().pid().toString()).start()
        if (p.waitFor() != 0) fail("kill failed")
    }

    /** Ends Client's stand-in and starts another on its port that expects client [version]. */
    fun replaceStandIn(version: Int): Process {
        standIn().let { it.destroyForcibly(); it.onExit().get() }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Dpzo.server.port=${Client.port}",
            "-Dpzo.server.version=$version", "-Dpzo.assets=" + File("").absolutePath, "stub.ServerKt")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(File("../target/stand-in-server.log")))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroyForcibly() })
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            if (runCatching { Socket("127.0.0.1", Client.port).close() }.isSuccess) return p
            Thread.sleep(200)
        }
        fail("the stand-in server did not start")
        return p
    }

    /** Opens the menu's ВХОД or РЕГИСТРАЦИЯ panel, types [login] and [password] and presses ОК. */
    fun submit(item: String, login: String, password: String) {
        click(item)
        waitUntil("the $item panel") { fields().size == 2 }
        val (l, p) = fields()
        type(l, login)
        type(p, password)
        click("ОК")
    }

    /** Waits for the game screen and returns the name of the hero standing in it. */
    fun heroInGame(): String? {
        waitUntil("the game screen", 40) { app.screen is GameScreen && game.hero != null }
        var name: String? = null
        waitUntil("the hero on the map") {
            name = (game.remoteObjectProcessor.getObject(game.hero!!.playerId) as? Player)?.name
            name != null
        }
        return name
    }

    /** Records every URI the running program asks libGDX to open (then opens it as before). */
    fun watchUris(): List<String> {
        val asked = CopyOnWriteArrayList<String>()
        val net = Gdx.net
        Gdx.net = object : Net by net {
            override fun openURI(URI: String): Boolean {
                asked += URI
                return net.openURI(URI)
            }
        }
        return asked
    }
}
