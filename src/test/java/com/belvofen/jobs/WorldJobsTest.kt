/*
 * Plays the map with one fresh hero, using the keyboard, mouse and touch sticks through xdotool:
 * walking and running seen by a second connected player, refused fire in the safe zone, hits,
 * misses and wall sparks, reloads, a bolt, sitting, a cancelled stash opening and looting. The
 * tests run in name order and share position and inventory, so each starts where the one before
 * left the hero. A single Me.Effects installed before the tests counts the server's answers to the
 * hero's shots and keeps the tracers, sparks and blood the client makes. fire waits on that
 * counter, so each shot is known to have reached the server before its effects are checked.
 */
package com.belvofen.jobs

import com.belvofen.jobs.Client.click
import com.belvofen.jobs.Client.game
import com.belvofen.jobs.Client.gl
import com.belvofen.jobs.Client.press
import com.belvofen.jobs.Client.shows
import com.belvofen.jobs.Client.waitForText
import com.belvofen.jobs.Client.waitUntil
import com.belvofen.jobs.Client.xdotool
import com.belvofen.jobs.Me.all
import com.belvofen.jobs.Me.goTo
import com.belvofen.jobs.Me.hero
import com.belvofen.jobs.Me.icon
import com.belvofen.jobs.Me.items
import com.belvofen.jobs.Me.me
import com.belvofen.jobs.Me.obj
import com.belvofen.pzocore.mapobjects.Bolt
import com.belvofen.pzocore.mapobjects.Korobka
import com.belvofen.pzocore.mapobjects.StashBox
import com.belvofen.pzocore.mapobjects.units.Kaban
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.ui.RelativeTouchpad
import com.belvofen.pzocore.ui.hud.RightDownPanel
import com.belvofen.pzoprotocol.moves.IdleRequestBin
import com.belvofen.pzoprotocol.moves.MoveRequestBin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import kotlin.math.abs
import kotlin.math.hypot

/** Move and run; shoot, reload, bolt and sit; pick up and loot a world stash; on map "map". */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class WorldJobsTest {
    /**
     * Set up once for all tests.
     */
    companion object {
        /**
         * Installed after the hero exists, because it replaces the connection's response listener
         * for this game.
         */
        lateinit var effects: Me.Effects

        @BeforeClass @JvmStatic
        fun start() {
            Client.freshHero("wj")
            effects = Me.Effects()
        }

        // East of the spawn's safe zone (it ends at x 8600), below the wall at (8500, 7250); the boar is at (8300, 7200).
        const val FIRE_X = 8630f
        /**
         * The fire spot's y, on the hero's row with the wall and the boar.
         */
        const val FIRE_Y = 7130f
    }

    @Test
    fun a_walksRunsAndSteers_seenByAnotherPlayer() {
        // The second player is closed when the block ends, which the last wait in this test
        // checks.
        Peer("wk").use { other ->
            waitUntil("the other player on the map") { game.remoteObjectProcessor.getObject(other.id) is Player }
            val x0 = me().x
            Client.hold("d", 700)
            assertTrue("D walks right", me().x > x0 + 40)
            // The other player's record for the hero at index 2 is matched to the hero's x within
            // 3 units, and to 0 while nothing is known.
            waitUntil("the other player told where the hero stands") { abs((other.at(hero.playerId, 2) as? Float ?: 0f) - me().x) < 3f }

            // Shift plus A must switch the hero to running, and the other player must get that
            // state at index 1.
            xdotool("keydown", "Shift_L", "keydown", "a")
            waitUntil("the hero running") { me().currentState is Player.State.Run }
            waitUntil("the other player told the hero runs") { other.at(hero.playerId, 1) == "Run" }
            xdotool("keyup", "a", "keyup", "Shift_L")

            val pad = Client.actors().filterIsInstance<RelativeTouchpad>().single()
            val (px, py) = Client.windowPoint(pad)
            val y0 = me().y
            xdotool("mousemove", "$px", "$py", "mousedown", "1")
            // Dragging the stick 90 pixels up the window, where y grows downward, must raise the
            // hero's world y by more than 25.
            xdotool("mousemove", "$px", "${py - 90}")
            Thread.sleep(900)
            xdotool("mouseup", "1")
            assertTrue("the stick pushed up walks up", me().y > y0 + 25)

            val tx = me().x + 120
            // Heads right (0) or left (π) from the x 8150 start, depending on where the target
            // lies.
            val dir = if (tx >= 8150f) 0f else Math.PI.toFloat()
            // Six moves from 8150 to tx in equal parts, then an idle at tx; e.g. tx 8220 gives
            // steps 8161.7, 8173.3, up to 8220.
            for (k in 1..6) {
                other.send(MoveRequestBin(dir, 8150f + (tx - 8150f) * k / 6, SPAWN_Y, false))
                Thread.sleep(100)
            }
            other.send(IdleRequestBin(tx, SPAWN_Y))
            waitUntil("the other player seen walking") { abs(obj(other.id)!!.x - tx) < 3f }
        }
        waitUntil("the other player gone") { game.remoteObjectProcessor.activeRemoteControllers.values.none { it is Player && it.id != hero.playerId } }
    }

    @Test
    fun b_noShootingInTheSafeZone() {
        val bullets = gl { hero.inventory.gun!!.bullets }
        val (x, y) = Me.window(me().x + 100, me().y)
        xdotool("mousemove", "$x", "$y", "mousedown", "3")
        waitForText("Вы в безопасной зоне")
        xdotool("mouseup", "3")
        Thread.sleep(300)
        // In the safe zone the right button is refused, so the magazine count must not change.
        assertEquals(bullets, gl { hero.inventory.gun!!.bullets })
    }

    @Test
    fun c_shootsHitsMissesAndWalls_reloadsThrowsABoltAndSits() {
        // Moves along y first, then along x, to reach the fire spot east of the safe zone.
        goTo(me().x, FIRE_Y)
        goTo(FIRE_X, FIRE_Y)
        val boar = all<Kaban>().single()
        val life = gl { boar.life.life }

        effects.clear()
        fire(boar.x, boar.y)
        waitUntil("the hit boar losing life") { boar.life.life < life }
        assertTrue("-10 over the boar", gl { game.floatingNumbers.any { it.text == "-10" } })
        // Blood is told apart by its colour, red above 0.4 and green below 0.2.
        waitUntil("blood") { effects.blood.any { it.color.r > 0.4f && it.color.g < 0.2f } }
        val hurt = gl { boar.life.life }

        effects.clear()
        // Fired 300 up, away from the boar and the wall, so the shot misses.
        fire(me().x, me().y + 300)
        waitUntil("a tracer") { effects.bullets.isNotEmpty() }
        Thread.sleep(300)
        // Every tracer of the miss must be 400 long, within 2.
        for (miss in effects.bullets) assertEquals("a miss flies the pistol's full 400", 400f, hypot(miss.ex - miss.sx, miss.ey - miss.sy), 2f)
        assertTrue("nothing hit", effects.blood.isEmpty() && boar.life.life == hurt)

        effects.clear()
        fire(8500f, 7266f)
        waitUntil("a spark on the wall") { effects.sparks.isNotEmpty() }
        val spark = effects.sparks.first()
        // The spark must fall inside the wall's box, x 8436 to 8564 and y 7250 to 7282, around the
        // aimed point.
        assertTrue("the spark is on the wall's box", spark.x in 8436f..8564f && spark.y in 7250f..7282f)
        assertTrue("the tracer stops there", effects.bullets.all { abs(it.ex - spark.x) < 1f && abs(it.ey - spark.y) < 1f })
        // The wall stopped the shot, so the boar's life is still the value after the first hit.
        assertEquals(hurt, boar.life.life)

        val stick = Client.actors().filterIsInstance<RightDownPanel>().single().shootPadGroup
        val (sx, sy) = Client.windowPoint(stick)
        xdotool("mousemove", "$sx", "$sy", "mousedown", "1")
        // The stick is pushed 70 pixels left, toward the boar, which lies west of the fire spot.
        xdotool("mousemove", "${sx - 70}", "$sy")
        waitUntil("the fire stick hitting the boar") { boar.life.life < hurt }
        xdotool("mouseup", "1")

        // Reloading needs a partly empty magazine; if the stick emptied the magazine and it
        // reloaded itself to 8, one more shot makes room.
        if (gl { hero.inventory.gun!!.bullets } == 8) fire(me().x, me().y + 300) // the stick emptied the magazine, which reloads itself
        press("r")
        waitUntil("a full magazine") { hero.inventory.gun!!.bullets == 8 }
        // The HUD must show the full magazine over the total ammo for the equipped gun.
        waitForText("8/${gl { hero.totalAmmoCountForEquippedGun() }}")

        press("q")
        waitUntil("a bolt on the map") { game.remoteObjectProcessor.activeRemoteControllers.values.any { it is Bolt } }

        // Sitting is pressed only once the hero is idle.
        waitUntil("the hero idle") { me().currentState is Player.State.IDLE }
        press("e")
        waitUntil("the hero sitting") { me().currentState is Player.State.Sitting }
    }

    @Test
    fun d_reloadWithoutAmmoSaysSo() {
        press("i")
        // Drops the backpack's 9x19 ammo so the gun has none left to reload with.
        click(icon("item_ammo_9x19", gl { game.hud!!.inventory }))
        click("Выбросить")
        press("Escape")
        waitUntil("no ammo left") { !hero.hasAmmoForEquippedGun() }
        // One shot leaves the magazine short, so R really tries to reload and reports no ammo.
        fire(me().x, me().y + 300)
        press("r")
        waitForText("Кончились патроны")
    }

    @Test
    fun e_walkingAwayStopsOpeningAStash() {
        // Goes down to the fire row, then across to x 8040 and up beside the stash.
        goTo(8040f, FIRE_Y)
        goTo(8040f, 7330f)
        waitUntil("the stash targeted") { obj(hero.targetItemId ?: 0) is StashBox }
        press("e")
        waitForText("ОТКРЫВАЮ ТАЙНИК")
        // Walking away for a second must cancel the cast.
        Client.hold("d", 1000)
        waitUntil("the cast bar gone") { !shows("ОТКРЫВАЮ ТАЙНИК") }
        // Waits past where the cast would have ended, to show the stash window never opens.
        Thread.sleep(2500)
        assertFalse("no stash window", gl { game.hud!!.worldStashDialog.stage != null })
    }

    @Test
    fun f_picksUpAnItemAndLootsAWorldStash() {
        // Stops 30 above the box at (8200, 7400), inside goTo's 20-unit tolerance in x, and the
        // check below finds the box by its exact spot.
        goTo(8200f, 7430f)
        val box = all<Korobka>().single { hypot(it.x - 8200f, it.y - 7400f) < 1f }
        // Field 4 of the box is read as the id of the item it holds, which must then show up in
        // the backpack.
        val itemId = box.fields[4] as Int
        waitUntil("the box targeted") { hero.targetItemId == box.id }
        press("e")
        waitUntil("the box picked up") { obj(box.id) == null && hero.inventory.items.any { it.id == itemId } }

        goTo(8040f, 7330f)
        waitUntil("the stash targeted") { obj(hero.targetItemId ?: 0) is StashBox }
        press("e")
        waitForText("ОТКРЫВАЮ ТАЙНИК")
        val dialog = gl { game.hud!!.worldStashDialog }
        // The stash window must be open and hold 3 items before any is taken.
        waitUntil("the stash window") { dialog.stage != null && game.currentWorldStashItems.size == 3 }
        for ((i, code) in listOf("item_bint", "art_mgla", "item_ammo_9x19").withIndex()) {
            val had = items(code).size
            click(icon(code, dialog))
            // Each taken item adds one of its code to the backpack and leaves 2 - i in the stash,
            // so 2, 1 then 0.
            waitUntil("$code taken") { items(code).size == had + 1 && game.currentWorldStashItems.size == 2 - i }
        }
        // The stash window closes once it is empty.
        waitUntil("the empty stash closed") { dialog.stage == null }
    }

    /** Holds the right mouse button aimed at the world point (x, y) until the server answers a shot. */
    private fun fire(x: Float, y: Float) {
        // The count before aiming; the wait below needs it to grow by at least one.
        val shots = effects.shots.get()
        val (wx, wy) = Me.window(x, y)
        xdotool("mousemove", "$wx", "$wy", "mousedown", "3")
        waitUntil("a shot") { effects.shots.get() > shots }
        xdotool("mouseup", "3")
        // A pause so the shot's effects reach the effect sets before the caller checks them.
        Thread.sleep(300)
    }
}

/**
 * The spawn row; the second player's moves in the first test keep to this y.
 */
private const val SPAWN_Y = 7450f

