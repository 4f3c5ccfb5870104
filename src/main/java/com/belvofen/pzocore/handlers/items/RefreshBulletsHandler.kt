/*
 * Applies the server's magazine count and durability values to the equipped gun, then lets the
 * game state react to a magazine that grew.
 */
package com.belvofen.pzocore.handlers.items

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.items.RefreshBulletsResponseBin

class RefreshBulletsHandler(
    val gameState: GameState
) : ResponseHandler {

    override fun process(response: BincoInterface) {
        if (response !is RefreshBulletsResponseBin) return
        val hero = gameState.hero ?: return
        // The old count is read before it is overwritten so the helper can compare old and new.
        // With no gun, every update is skipped and null is passed.
        val prevMag = hero.inventory.gun?.bullets
        hero.inventory.gun?.bullets = response.bullets
        hero.inventory.gun?.dur = response.dur
        val dm = response.durMax
        if (dm > 0) hero.inventory.gun?.durMax = dm
        gameState.tryUnstickHeroReloadAfterMagazineIncreased(prevMag, response.bullets)
    }
}
