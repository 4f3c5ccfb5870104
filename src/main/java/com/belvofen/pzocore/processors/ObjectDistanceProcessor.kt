/*
 * Tracks which client-side static map objects lie near the player and picks the hero's melee, item
 * and dialog targets. updateData loads the static objects from a map, and updatePlayerPosition
 * narrows them to those within OBJECT_RADIUS. When that set changes, it rebuilds a
 * LocalObjectDistanceProcessor that switches view states as the player enters or leaves each
 * object's action zones. process then chooses the nearest eligible target of each kind and runs
 * the zone checks, which only happen after updatePlayerPosition has run at least once since
 * updateData.
 */
package com.belvofen.pzocore.processors

import com.badlogic.gdx.math.Rectangle
import com.belvofen.pzocore.entities.Hero
import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.mapobjects.StaticMapObject
import com.belvofen.pzocore.mapobjects.units.Npc
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.repos.ResourcesRepo
import com.belvofen.pzocore.utils.Overlap
import com.belvofen.pzoresources.PzoMap
import com.belvofen.pzoresources.PzoObject
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sqrt

class ObjectDistanceProcessor {

    private var activeLocalControllers = HashMap<Int, MapObject>()

    private var localObjectDistanceProcessor: LocalObjectDistanceProcessor? = null

    private val allLocalControllers = CopyOnWriteArrayList<MapObject>()

    var nearby = null as MapObject?
        private set

    fun getActiveLocalControllers(): Map<Int, MapObject> = activeLocalControllers

    /**
     * Starts with release, so the previous map's objects, zone listeners and nearby choice are
     * dropped; map objects whose definition is missing from staticObjects are skipped, and
     * server-side ones are never tracked here.
     */
    fun updateData(map: PzoMap?, staticObjects: Map<String, PzoObject>) {
        release()

        map?.objects?.forEach { mapObject ->
            val obj = staticObjects[mapObject.obj] ?: return@forEach

            if (obj.side !is PzoObject.Side.Server) {
                val m = StaticMapObject(mapObject.id, mapObject.x, mapObject.y, obj)
                allLocalControllers.add(m)
            }
        }
    }

    fun updatePlayerPosition(player: Player) {
        if (allLocalControllers.isEmpty()) return

        // Squared distances avoid a square root: with OBJECT_RADIUS 900 the limit is 810000, so an
        // object 600 right and 700 up (360000 + 490000 = 850000) is left out.
        val rPow = OBJECT_RADIUS * OBJECT_RADIUS

        val newActives = allLocalControllers
            .mapNotNull { m ->
                val x = (m.x - player.x)
                val y = (m.y - player.y)

                if (x * x + y * y <= rPow) {
                    m.id to m
                } else {
                    null
                }
            }.toMap(HashMap())


        nearby = newActives.values.minByOrNull {
            val x = (it.x - player.x)
            val y = (it.y - player.y)
            x * x + y * y
        }

        // Equal sizes plus containment means the id sets are identical; any difference forces the
        // zone listeners to be rebuilt.
        val changed = activeLocalControllers.keys.let { old ->
            old.size != newActives.keys.size || old.containsAll(newActives.keys).not()
        }

        activeLocalControllers = newActives

        // The null check covers the first update after updateData or release, when no zone
        // processor exists yet even if the id set matches.
        if (changed || localObjectDistanceProcessor == null) {
            setupActionZoneListeners(player)
        }
    }

    /**
     * Replaces the zone processor with one that watches only the player and gives it one listener
     * per action zone of each active object; entering a zone sets the object's views to the zone's
     * inState, leaving sets outState.
     */
    private fun setupActionZoneListeners(player: Player) {
        localObjectDistanceProcessor?.release()

        localObjectDistanceProcessor = LocalObjectDistanceProcessor(
            mapOf(player.id to player)
        )

        activeLocalControllers.values.forEach { mapObject ->
            mapObject.obj?.actionZones?.forEach { actionZone ->
                val rectangle = Rectangle(
                    actionZone.x, actionZone.y,
                    actionZone.width, actionZone.height,
                )

                val listener = LocalObjectDistanceProcessor.Listener(
                    rectangle,
                    {
                        mapObject.setViewsState(actionZone.inState, true)
                    },
                    {
                        mapObject.setViewsState(actionZone.outState, true)
                    }
                )

                localObjectDistanceProcessor?.addListener(mapObject, listener)
            }
        }
    }

    /**
     * Scans all tracked local objects, not only active ones; the boundary is inclusive, so an
     * object exactly radius away is returned.
     */
    fun getLocalObjectsInRadius(x: Float, y: Float, radius: Float): Collection<MapObject> {
        return allLocalControllers.filter {
            val dist = sqrt(((it.x - x) * (it.x - x)) + ((it.y - y) * (it.y - y)))
            dist <= radius
        }
    }

    /**
     * Empties every tracked object's around collection before dropping the objects, and resets
     * nearby so nothing counts as near until the next position update.
     */
    fun release() {
        localObjectDistanceProcessor?.release()
        localObjectDistanceProcessor = null
        allLocalControllers.forEach {
            it.around.clear()
        }
        allLocalControllers.clear()
        activeLocalControllers.clear()
        nearby = null
    }

    /**
     * Target searches run before the zone checks; the melee, item and dialog searches each return
     * early when the hero's player object is not in remoteMapObjects, leaving that target as it
     * was.
     */
    fun process(
        hero: Hero,
        remoteMapObjects: HashMap<Int, MapObject>,
        excludeFromAttack: Set<Int>? = null,
    ) {
        findMeleeAttackTarget(hero, remoteMapObjects, excludeFromAttack)
        findShootTarget(hero, remoteMapObjects, excludeFromAttack)
        findItemTarget(hero, remoteMapObjects)
        findDialogTarget(hero, remoteMapObjects)
        localObjectDistanceProcessor?.process()
    }

    private fun findMeleeAttackTarget(
        hero: Hero,
        mapObjects: HashMap<Int, MapObject>,
        excludeFromAttack: Set<Int>?
    ) {
        val player = mapObjects[hero.playerId] as Player? ?: return

        var target = null as MapObject?

        if (hero.targetMeleeAttackId == null || mapObjects[hero.targetMeleeAttackId] == null) {
            hero.targetMeleeAttackId = null
        }


        // Picks the nearest attack target within 60 by Overlap.dist, skipping the player itself
        // and players listed in excludeFromAttack; on equal distances the first one met in
        // iteration order is kept because the comparison is strict.
        for (to in mapObjects.values) {
            if (player == to) continue

            if (to is Player) {
                if (excludeFromAttack?.contains(to.id) == true) continue
            }

            if (to.isAttackTarget) {
                if (Overlap.dist(player, to) > 60f) continue
                if (target == null) {
                    target = to
                } else if (Overlap.dist(player, to) < Overlap.dist(player, target)) {
                    target = to
                }

            }
        }

        if (target != null) {
            hero.targetMeleeAttackId = target.id
        } else {
            hero.targetMeleeAttackId = null
        }
    }

    private fun findShootTarget(
        hero: Hero,
        mapObjects: HashMap<Int, MapObject>,
        excludeFromAttack: Set<Int>?
    ) {

    }

    private fun findItemTarget(
        hero: Hero,
        mapObjects: HashMap<Int, MapObject>
    ) {
        val player = mapObjects[hero.playerId] as Player? ?: return

        var target = null as MapObject?

        if (hero.targetItemId == null || mapObjects[hero.targetItemId] == null) {
            hero.targetItemId = null
        }


        // Same nearest-within-range rule as the melee search, but for takeable objects and a range
        // of 100.
        for (to in mapObjects.values) {
            if (player == to) continue

            if (to.isTakeTarget) {
                if (Overlap.dist(player, to) > 100f) continue
                if (target == null) {
                    target = to
                } else if (Overlap.dist(player, to) < Overlap.dist(player, target)) {
                    target = to
                }
            }
        }

        if (target != null) {
            hero.targetItemId = target.id
        } else {
            hero.targetItemId = null
        }
    }

    private fun findDialogTarget(
        hero: Hero,
        mapObjects: HashMap<Int, MapObject>
    ) {
        val player = mapObjects[hero.playerId] as Player? ?: return

        var target = null as MapObject?

        if (hero.targetDialogMapObject == null || mapObjects.containsValue(hero.targetDialogMapObject).not()
        ) {
            hero.targetDialogMapObject = null
        }

        // Any other player, or any object with a dialog id, can be a dialog partner; the nearest
        // within its range wins, and the result is stored even when null, clearing an old partner.
        for (to in mapObjects.values) {
            if (player == to) continue

            if (to is Player || to.dialogId != null) {

                // NPCs without a skin get a wider dialog range
                val dist = if (to is Npc) {
                    val data = ResourcesRepo.npcData[to.npcType]
                    if (data?.skin == "none") 140f else 60f
                } else {
                    60f
                }

                if (Overlap.dist(player, to) > dist) continue
                if (target == null) {
                    target = to
                } else {
                    if (Overlap.dist(player, to) < Overlap.dist(player, target)) {
                        target = to
                    }
                }
            }
        }

        hero.targetDialogMapObject = target
    }

    companion object {
        /**
         * Radius around the player, in the units of object coordinates, inside which local objects
         * become active.
         */
        const val OBJECT_RADIUS = 900f
    }

}
