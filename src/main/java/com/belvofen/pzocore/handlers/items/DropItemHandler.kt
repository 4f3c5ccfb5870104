/*
 * Applies a server-confirmed drop by removing the given item from the hero through the hero's own
 * throw logic.
 */
package com.belvofen.pzocore.handlers.items

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.items.DropItemResponseBin

class DropItemHandler(
    val gameState: GameState
) : ResponseHandler {

    override fun process(response: BincoInterface) {
        if (response !is DropItemResponseBin) return
        val hero = gameState.hero ?: return
        // With no hero, the response is ignored.
        hero.throwItem(response.itemsId)
    }
}
