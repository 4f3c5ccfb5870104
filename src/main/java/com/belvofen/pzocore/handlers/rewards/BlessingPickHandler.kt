/*
 * Passes a blessing pick result to the HUD on the libGDX render thread; the safe cast drops every
 * other response type.
 */
package com.belvofen.pzocore.handlers.rewards

import com.badlogic.gdx.Gdx
import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.rewards.BlessingPickResponseBin

class BlessingPickHandler(private val gameState: GameState) : ResponseHandler {
    override fun process(response: BincoInterface) {
        val msg = response as? BlessingPickResponseBin ?: return
        Gdx.app.postRunnable {
            // With a null hud the result is not delivered.
            gameState.hud?.onBlessingPickResult(msg)
        }
    }
}
