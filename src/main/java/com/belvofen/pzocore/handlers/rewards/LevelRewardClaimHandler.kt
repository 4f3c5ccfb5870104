/*
 * Applies the server's answer to a level reward claim on the render thread: code 0 replaces the
 * hero's claimed set, requests fresh hero data and refreshes the skills page, and other codes only
 * show a message.
 */
package com.belvofen.pzocore.handlers.rewards

import com.badlogic.gdx.Gdx
import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.GetHeroDataRequestBin
import com.belvofen.pzoprotocol.rewards.LevelRewardClaimResponseBin

class LevelRewardClaimHandler(private val gameState: GameState) : ResponseHandler {

    override fun process(response: BincoInterface) {
        val msg = response as? LevelRewardClaimResponseBin ?: return
        // The hero is read before posting, so with no hero the response is dropped, and the
        // runnable keeps this captured hero.
        val hero = gameState.hero ?: return
        Gdx.app.postRunnable {
            // Result codes: 0 claimed, 2 already claimed, 3 level too low, 4 inventory full
            when (msg.code) {
                0 -> {
                    // Cleared first so the set mirrors the server's list, e.g. claimed [5, 10]
                    // leaves exactly 5 and 10.
                    hero.levelRewardsClaimed.clear()
                    msg.claimed.forEach { hero.levelRewardsClaimed.add(it.toInt()) }
                    gameState.hud?.showMessage("Награда получена")
                    gameState.connection.send(GetHeroDataRequestBin())
                    gameState.hud?.pdaDialog?.refreshSkillsPageExternal()
                }

                2 ->
                    gameState.hud?.showMessage("Награда уже получена")

                3 ->
                    gameState.hud?.showMessage("Недостаточный уровень")

                4 ->
                    gameState.hud?.showMessage("Недостаточно места в инвентаре")

                else ->
                    gameState.hud?.showMessage("Не удалось получить награду")
            }
        }
    }
}
