/*
 * Applies the server's current durability values to the equipped armor.
 */
package com.belvofen.pzocore.handlers.items

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.items.RefreshArmorDurResponseBin

class RefreshArmorDurHandler(
    val gameState: GameState
) : ResponseHandler {

    override fun process(response: BincoInterface) {
        if (response !is RefreshArmorDurResponseBin) return
        val hero = gameState.hero ?: return
        // With no armor equipped, the response is dropped.
        val armor = hero.inventory.armor ?: return

        armor.dur = response.dur
        val dm = response.durMax
        // A durMax of 0 or below keeps the existing maximum, and only dur is overwritten.
        if (dm > 0) armor.durMax = dm
    }
}
