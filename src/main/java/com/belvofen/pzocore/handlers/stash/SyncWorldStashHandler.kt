/*
 * Applies a world stash sync: it records the stash id and rebuilds the stash's item list from the
 * response. It then closes the stash when nothing usable arrived, or shows and refreshes the world
 * stash dialog.
 */
package com.belvofen.pzocore.handlers.stash

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzocore.utils.tryCreateItem
import com.belvofen.pzoprotocol.stash.SyncWorldStashResponseBin
import com.belvofen.pzoresources.items.Impl

class SyncWorldStashHandler(private val gameState: GameState) : ResponseHandler {

    override fun process(response: BincoInterface) {
        if (response !is SyncWorldStashResponseBin) return

        gameState.currentWorldStashId = response.stashId

        val arr = gameState.currentWorldStashItems
        // The list is cleared before parsing, so entries rejected by tryCreateItem are dropped
        // rather than kept from the previous sync.
        arr.clear()

        for (it in response.items) {
            val item = tryCreateItem(it.type, it.id) ?: continue

            item.count = it.count
            if (item is Impl.Weapon) {
                item.bullets = it.bullets
                item.dur = it.dur
                // A failed read of durMax falls back to 0, and only a positive value overrides the
                // item's own maximum.
                val dm = runCatching { it.durMax }.getOrDefault(0)
                if (dm > 0) item.durMax = dm
            } else if (item is Impl.Armor) {
                item.dur = it.dur
                val dm = runCatching { it.durMax }.getOrDefault(0)
                if (dm > 0) item.durMax = dm
            } else if (item is Impl.Artifact) {
                item.chargeEndMs = if (it.dur < 0) 0L else {
                    System.currentTimeMillis() + it.dur.toLong() * 1000L
                }
            } else if (item is Impl.Item) {
                val ll = runCatching { it.durMax }.getOrDefault(0)
                item.lootMobLevel = ll.coerceIn(0, 10)
            }

            arr.add(item)
        }

        // An empty result closes the stash and skips the dialog, including the case where every
        // entry failed to build.
        if (arr.size == 0) {
            gameState.closeCurrentWorldStash()
            return
        }

        val hud = gameState.hud
        val dialog = hud?.worldStashDialog
        if (dialog != null) {
            // The dialog is shown only when it is not already on a stage. hud is non-null here
            // because dialog was read from it.
            if (dialog.stage == null) {
                dialog.show(hud!!.stage)
            }
            dialog.refresh()
        }
    }
}
