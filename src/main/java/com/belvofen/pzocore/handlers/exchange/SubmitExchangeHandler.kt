/*
 * Settles a finished exchange on the hero's side: the hero's money is set from the response, the
 * items this side offered are removed, and the items received are built and added to the
 * inventory. Each received entry is turned into an item through the items repository and then gets
 * its type-specific fields. The exchange object is cleared last, and both exchange pending flags
 * are reset, so the exchange UI state ends closed.
 */
package com.belvofen.pzocore.handlers.exchange

import com.badlogic.gdx.utils.Array
import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzoprotocol.exchange.SubmitExchangeResponseBin
import com.belvofen.pzoresources.items.Impl

class SubmitExchangeHandler(
    val gameState: GameState,
) : ResponseHandler {

    override fun process(response: BincoInterface) {
        // Other response types are ignored. With no hero, nothing changes, and the exchange state
        // stays set.
        if (response !is SubmitExchangeResponseBin) return
        val hero = gameState.hero ?: return
        val ex = gameState.exchange
        hero.money = response.money
        if (ex != null) {
            // Drop the items this side handed over in the exchange
            val toRemove = ex.youProposedItems.toHashSet()
            if (toRemove.isNotEmpty()) {
                val newItems = Array<com.belvofen.pzoresources.items.Impl>()
                for (it in hero.inventory.items) {
                    if (!toRemove.contains(it.id)) newItems.add(it)
                }
                // A new array replaces the old one rather than removing items while iterating over
                // the same array.
                hero.inventory.items = newItems
            }
        }
        for (it in response.itemsList) {
            try {
                val item = ItemsRepo.getByCode(it.type).createItem(it.id)
                item.count = it.count
                when (item) {
                    is Impl.Weapon -> {
                        item.bullets = it.bullets
                        item.dur = it.dur
                        // If reading durMax throws, the value becomes 0, and only a positive value
                        // replaces the default maximum.
                        val dm = runCatching { it.durMax }.getOrDefault(0)
                        if (dm > 0) item.durMax = dm
                    }
                    is Impl.Armor -> {
                        item.dur = it.dur
                        val dm = runCatching { it.durMax }.getOrDefault(0)
                        if (dm > 0) item.durMax = dm
                    }
                    is Impl.Artifact -> {
                        // A negative dur means no charge. Otherwise it counts seconds from now, so
                        // dur 30 gives now plus 30000 ms.
                        item.chargeEndMs = if (it.dur < 0) 0L else System.currentTimeMillis() + it.dur * 1000L
                    }
                    // For plain items the durMax field carries the loot mob level
                    is Impl.Item -> item.lootMobLevel =
                        runCatching { it.durMax }.getOrDefault(0).coerceIn(0, 10)
                    else -> Unit
                }
                // The item is added only after its fields are set. An exception while building one
                // entry skips just that entry.
                hero.inventory.items.add(item)
            } catch (_: Exception) {
            }
        }
        // The exchange is cleared only after the offered ids were read above.
        gameState.exchange = null
        gameState.pendingHudMessage = "Обмен завершён"
        gameState.exchangeRequestPending = false
        gameState.exchangeOpenPending = false
    }
}
