package com.belvofen.jobs

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.belvofen.jobs.Client.game
import com.belvofen.jobs.Client.gl
import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzoprotocol.moves.ShootResponseBin
import com.belvofen.pzoresources.items.Impl
import org.junit.Assert.fail
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

/** The hero on the map, walked with the keys and looked at as the screen shows it (WorldJobsTest, InventoryJobsTest). */
object Me {
    val hero get() = game.hero!!

    fun obj(id: Int): MapObject? = gl { game.remoteObjectProcessor.getObject(id) }

    inline fun <reified T : MapObject> all(): List<T> = gl { game.remoteObjectProcessor.activeRemoteControllers.values.filterIsInstance<T>() }

    fun me(): Player = obj(hero.playerId) as Player

    /** The backpack (false) or the fast slots (true) items of [code]. */
    fun items(code: String, fast: Boolean = false): List<Impl> =
        gl { (if (fast) hero.inventory.equip else hero.inventory.items).filter { it.template.typeItem == code } }

    /** Walks with D/A, then W/S, until the hero stands within [tol] of (x, y); y moves at 1/1.5 of the speed. */
    fun goTo(x: Float, y: Float, tol: Float = 20f) {
        repeat(16) {
            val p = me()
            val dx = x - p.x
            val dy = y - p.y
            if (abs(dx) <= tol && abs(dy) <= tol) return
            if (abs(dx) > tol) Client.hold(if (dx > 0) "d" else "a", (abs(dx) / 150f * 900f).toLong().coerceIn(150, 2500))
            else Client.hold(if (dy > 0) "w" else "s", (abs(dy) * 1.5f / 150f * 900f).toLong().coerceIn(150, 2500))
            Thread.sleep(200)
        }
        fail("the hero did not reach $x, $y: ${me().x}, ${me().y}")
    }

    /** Where the world point (x, y) is in the window, top-left origin. */
    fun window(x: Float, y: Float): Pair<Int, Int> = gl {
        val v = game.worldCamera!!.project(Vector3(x, y, 0f))
        v.x.toInt() to (Gdx.graphics.height - v.y).toInt()
    }

    /** The visible icon of item [code] inside [within] (the icons share one texture per code). */
    fun icon(code: String, within: Actor): Image = gl {
        val tex = (ItemsRepo.getImage(code).drawable as TextureRegionDrawable).region.texture
        fun walk(a: Actor): Sequence<Actor> = if (a is Group) sequenceOf(a) + a.children.asSequence().flatMap { walk(it) } else sequenceOf(a)
        walk(within).filterIsInstance<Image>().firstOrNull { i ->
            i.isVisible && (i.drawable as? TextureRegionDrawable)?.region?.texture === tex
        }
    } ?: throw AssertionError("no $code icon in $within")

    /** The effects the client's shot handlers queue for the map (tracers, sparks, blood), taken as each message is handled. */
    class Effects {
        val bullets: MutableSet<GameState.Bullet> = Collections.synchronizedSet(Collections.newSetFromMap(IdentityHashMap()))
        val sparks: MutableSet<GameState.HitSpark> = Collections.synchronizedSet(Collections.newSetFromMap(IdentityHashMap()))
        val blood: MutableSet<GameState.BloodDrop> = Collections.synchronizedSet(Collections.newSetFromMap(IdentityHashMap()))
        /** The hero's own shots the server answered. */
        val shots = AtomicInteger()

        init {
            gl {
                val g = game
                g.connection.setOnResponseListener { m ->
                    g.responseHandler.route(m)
                    if (m is ShootResponseBin && m.id == g.hero?.playerId) shots.incrementAndGet()
                    bullets += g.bulletsPool; sparks += g.hitSparksPool; blood += g.bloodDropsPool
                }
            }
        }

        fun clear() = gl { bullets.clear(); sparks.clear(); blood.clear() }
    }
}
