package com.belvofen.pzocore.handlers.items

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzocore.utils.tryCreateItem
import com.belvofen.pzoprotocol.items.UpItemResponseBin
import com.belvofen.pzoresources.items.Impl

class UpItemHandler(
    val gameState: GameState
) : ResponseHandler {

    /**
     * Puts the picked-up item into the backpack and shows it in the new-item window; the
     * inventory sync that follows then finds it there and does not announce it again.
     */
    override fun process(response: BincoInterface) {
        if (response !is UpItemResponseBin) return
        val hero = gameState.hero ?: return
        val item = tryCreateItem(response.typeItem, response.id) ?: return
        item.count = response.count
        if (item is Impl.Weapon) item.bullets = response.bullets
        hero.inventory.items.add(item)
        gameState.hud?.newItemMessage?.setItemWindow(response.typeItem)
    }
}
