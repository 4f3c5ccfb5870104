/*
 * Applies a personal stash sync from the server: it stores the slot limit, rebuilds each entry as
 * a client item with the fields its type uses, and swaps the result into personalStashItems. Once
 * parsing ends, the stash dialog is unlocked and redrawn, even if parsing throws.
 */
package com.belvofen.pzocore.handlers.stash

import com.badlogic.gdx.utils.Array
import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzoprotocol.stash.SyncStashResponseBin
import com.belvofen.pzoresources.items.Impl

class SyncStashHandler(private val gameState: GameState) : ResponseHandler {

    override fun process(response: BincoInterface) {
        if (response !is SyncStashResponseBin) return

        gameState.personalStashMaxSlots = response.maxSlots

        val arr = gameState.personalStashItems
        val parsed = Array<Impl>()
        // Records whether the response had any entries at all, separately from whether any could
        // be built, so an empty stash and an unbuildable one can be told apart below.
        var anyIncoming = false

        try {
            for (it in response.items) {
                anyIncoming = true
                // An entry whose code lookup or item creation throws is skipped, and the loop goes
                // on.
                val item = try {
                    ItemsRepo.getByCode(it.type).createItem(it.id)
                } catch (e: Exception) { continue }

                item.count = it.count
                if (item is Impl.Weapon) {
                    item.bullets = it.bullets
                    item.dur = it.dur
                    val dm = runCatching { it.durMax }.getOrDefault(0)
                    if (dm > 0) item.durMax = dm
                } else if (item is Impl.Armor) {
                    item.dur = it.dur
                    val dm = runCatching { it.durMax }.getOrDefault(0)
                    if (dm > 0) item.durMax = dm
                } else if (item is Impl.Artifact) {
                    // For an artifact, dur holds the seconds left. A value of 30 gives now plus
                    // 30000 ms, and a negative value stores 0.
                    item.chargeEndMs = if (it.dur < 0) 0L else {
                        System.currentTimeMillis() + it.dur.toLong() * 1000L
                    }
                } else if (item is Impl.Item) {
                    // Plain items read durMax as a loot mob level clamped to 0..10, so 14 becomes
                    // 10 and -3 becomes 0.
                    val ll = runCatching { it.durMax }.getOrDefault(0)
                    item.lootMobLevel = ll.coerceIn(0, 10)
                }
                parsed.add(item)
            }

            // An empty response clears the stash. If entries came but none could be built, the
            // current list is kept unchanged.
            if (!anyIncoming) {
                arr.clear()
            } else if (!parsed.isEmpty()) {
                arr.clear()
                arr.addAll(parsed)
            }
        } finally {
            gameState.hud?.personalStashDialog?.unlockClicks()
            gameState.hud?.personalStashDialog?.refresh()
        }
    }
}
