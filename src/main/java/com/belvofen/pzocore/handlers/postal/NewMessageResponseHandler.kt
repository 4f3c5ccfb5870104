/*
 * Reacts to a new-mail response by showing a HUD notice and asking the hero to fetch the mailbox,
 * both run later on the libGDX render thread.
 */
package com.belvofen.pzocore.handlers.postal

import com.badlogic.gdx.Gdx
import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.postal.NewMessageResponseBin

class NewMessageResponseHandler(
    private val gameState: GameState,
) : ResponseHandler {
    override fun process(
        response: BincoInterface,
    ) {
        if (response !is NewMessageResponseBin) return
        Gdx.app.postRunnable {
            gameState.hud?.showMessage("Новое письмо")
            gameState.hero?.requestMailbox()
        }
    }
}
