/*
 * Buffers additions and removals of map objects in two concurrent queues and applies them to a
 * plain id-keyed map only in pollQueues. getObject and activeRemoteControllers read that map
 * directly, so queued changes stay invisible until the next poll.
 */
package com.belvofen.pzocore.processors

import com.belvofen.pzocore.entities.MapObject
import java.util.concurrent.ConcurrentLinkedQueue

class RemoteObjectProcessor {

    private val remoteControllers = HashMap<Int, MapObject>()
    private val addMapObjectsQueue: ConcurrentLinkedQueue<MapObject> = ConcurrentLinkedQueue()
    private val removeMapObjectsQueue: ConcurrentLinkedQueue<Int> = ConcurrentLinkedQueue()

    fun getObject(id: Int): MapObject? {
        return remoteControllers[id]
    }

    /**
     * Returns the backing map itself rather than a copy, so later polls and clear change what
     * callers hold.
     */
    val activeRemoteControllers: Map<Int, MapObject> get() {
        return remoteControllers
    }

    fun clear() {
        remoteControllers.clear()
    }

    fun queueAdd(obj: MapObject): Boolean {
        return addMapObjectsQueue.add(obj)
    }

    fun queueRemove(id: Int): Boolean {
        return removeMapObjectsQueue.add(id)
    }

    /**
     * Removals run before additions, so if id 5 is queued for removal and an object with id 5 for
     * adding before one poll, that object stays in the map.
     */
    fun pollQueues() {
        while (removeMapObjectsQueue.isNotEmpty()) {
            val i = removeMapObjectsQueue.poll() ?: continue
            remoteControllers.remove(i)
        }
        while (addMapObjectsQueue.isNotEmpty()) {
            val entry = addMapObjectsQueue.poll() ?: continue
            remoteControllers[entry.id] = entry
        }
    }
}
