/*
 * Handles the server's reply to a death decision on the render thread. SUCCESS locks the HUD's
 * death choice, TOO_EARLY shows a message, and any other value or response type is ignored.
 */
package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.Gdx
import com.belvofen.binco.BincoInterface
import com.belvofen.pzoprotocol.rewards.DeadDecisionResponseBin

internal class HudDeathChoiceHandler(
    private val hud: Hud
) : (BincoInterface) -> Unit {

    override fun invoke(response: BincoInterface) {
        Gdx.app.postRunnable {
            val resp = response as? DeadDecisionResponseBin ?: return@postRunnable
            when (resp) {
                DeadDecisionResponseBin.SUCCESS -> {
                    // On success this handler only sets the lock flag. Unlike the help handler, it
                    // changes no title and no timer.
                    hud.deathChoiceLocked = true
                }
                DeadDecisionResponseBin.TOO_EARLY -> {
                    hud.showMessage("Пока рано")
                }
                else -> Unit
            }
        }
    }
}
