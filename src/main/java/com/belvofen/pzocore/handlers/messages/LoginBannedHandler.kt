/*
 * Handles a banned-login response by tearing down the session inside gameState.contextCall. It
 * disconnects, clears connection, squad, invite, hero and remote-object state, keeps the server's
 * message in pendingKickBanMessage, then shows the menu screen.
 */
package com.belvofen.pzocore.handlers.messages

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.LoginBannedResponseBin

class LoginBannedHandler(private val gameState: GameState) : ResponseHandler {
    override fun process(response: BincoInterface) {
        if (response !is LoginBannedResponseBin) return
        val msg = response.message
        gameState.contextCall {
            // Any error from the disconnect is swallowed, so the resets below still run.
            try {
                gameState.connection.sendDisconnect()
            } catch (e: Throwable) {
            }
            gameState.connection.resetConnectionState()
            gameState.resetSquadAndInviteState()
            gameState.hero = null
            gameState.remoteObjectProcessor.clear()
            gameState.pendingKickBanMessage = msg
            gameState.screenManager.setMenuScreen()
        }
    }
}
