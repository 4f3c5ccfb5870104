package com.belvofen.jobs

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.scenes.scene2d.ui.Window
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.mapobjects.units.Npc
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzocore.screens.GameScreen
import com.belvofen.pzocore.screens.MenuScreen
import org.junit.Assert.fail
import kotlin.math.abs

/** What the NPC, death, workbench and world-push job tests do as a player. */
object NpcJobsKit {
    val hero get() = Client.game.hero!!

    /** Registers [name] through the menu and enters the game (Admin, Keeper and Orwin may type the stand-in's commands). */
    fun namedHero(name: String) {
        Client.start()
        Client.waitUntil("the menu", 40) { Client.app.screen is MenuScreen && Client.shows("РЕГИСТРАЦИЯ") }
        Client.click("РЕГИСТРАЦИЯ")
        Client.waitUntil("the registration form") { Client.fields().size == 2 }
        val (login, password) = Client.fields()
        Client.type(login, name)
        Client.type(password, "secret1")
        Client.click("ОК")
        Client.waitUntil("the game screen", 40) { Client.app.screen is GameScreen && Client.game.hero != null && me() != null }
    }

    fun me(): Player? = Client.game.hero?.let { Client.game.remoteObjectProcessor.getObject(it.playerId) as? Player }

    fun objects(): List<MapObject> = Client.gl { Client.game.remoteObjectProcessor.activeRemoteControllers.values.toList() }

    fun npc(type: String): Npc = objects().filterIsInstance<Npc>().firstOrNull { it.npcType == type } ?: throw AssertionError("no npc $type")

    /** Walks with W/A/S/D, one axis at a time, until the hero stands within [tol] of (x, y) on both axes. */
    fun walkTo(x: Float, y: Float, tol: Float = 12f) {
        repeat(15) {
            val (px, py) = Client.gl { me()!!.let { it.x to it.y } }
            val dx = x - px
            val dy = y - py
            if (abs(dx) <= tol && abs(dy) <= tol) return
            if (abs(dx) > tol) Client.hold(if (dx > 0) "d" else "a", (abs(dx) / 150f * 1000).toLong().coerceIn(50, 4000))
            if (abs(dy) > tol) Client.hold(if (dy > 0) "w" else "s", (abs(dy) / 100f * 1000).toLong().coerceIn(50, 4000))
            Thread.sleep(400)
        }
        fail("the hero did not reach $x, $y: ${Client.gl { me()!!.let { it.x to it.y } }}")
    }

    /** Walks up to the NPC, presses E and waits for its first words. */
    fun talk(type: String, greeting: String) {
        val n = npc(type)
        walkTo(n.x + 35f, n.y)
        Client.press("e")
        Client.waitForText(greeting)
    }

    /** Clicks the NPC dialog answer [text]. */
    fun answer(text: String) = Client.click("  •  $text")

    /** Types a line into the local chat and sends it (lines starting with "/" are the stand-in's admin commands). */
    fun chat(line: String) {
        Client.press("Return")
        Client.xdotool("type", "--delay", "30", line)
        Thread.sleep(200)
        Client.press("Return")
        Thread.sleep(600)
    }

    /** Presses Escape [n] times, a frame apart, closing one dialog each. */
    fun esc(n: Int = 1) = repeat(n) {
        Client.xdotool("key", "Escape")
        Thread.sleep(700)
    }

    /** The text field of the window titled [title]. */
    fun field(title: String): TextField = Client.fields().first { window(it)?.titleLabel?.text?.toString() == title }

    private fun window(a: Actor): Window? = generateSequence(a) { it.parent }.filterIsInstance<Window>().firstOrNull()

    /** The visible icon of item [code] in the window titled [title] (the [n]-th if several). */
    fun icon(code: String, title: String, n: Int = 0): Image = Client.gl {
        val tex = (ItemsRepo.getImage(code).drawable as TextureRegionDrawable).region.texture
        Client.actors().filterIsInstance<Image>().filter {
            (it.drawable as? TextureRegionDrawable)?.region?.texture === tex && window(it)?.titleLabel?.text?.toString() == title
        }.getOrNull(n)
    } ?: throw AssertionError("no $code in \"$title\": ${Client.texts()}")

    fun has(code: String): Boolean = Client.gl { hero.inventory.items.any { it.template.typeItem == code } }
}
