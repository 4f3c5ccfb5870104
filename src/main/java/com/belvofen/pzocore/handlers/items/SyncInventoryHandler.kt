/*
 * Replaces the hero's inventory with the server's full copy, then redraws the personal stash
 * dialog if it is open.
 */
package com.belvofen.pzocore.handlers.items

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzocore.utils.toModel
import com.belvofen.pzoprotocol.items.SyncInventoryResponseBin

class SyncInventoryHandler(
    val gameState: GameState
) : ResponseHandler {

    override fun process(response: BincoInterface) {
        if (response !is SyncInventoryResponseBin) return
        val hero = gameState.hero ?: return
        // The wire inventory is converted into the model type before the hero applies it through
        // updateInventory.
        val newInventory = response.inventory.toModel()
        hero.updateInventory(newInventory)
        // Only refresh the stash dialog while it is shown on a stage
        val stash = gameState.hud?.personalStashDialog
        if (stash != null && stash.stage != null) stash.refresh()
    }
}
