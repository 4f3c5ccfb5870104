/*
 * Handles the reply to a request to wait for help after death. SUCCESS locks the death choice,
 * records when the wait began and retitles the death panel. TOO_EARLY shows a message, and
 * anything else is dropped.
 */
package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.Gdx
import com.belvofen.binco.BincoInterface
import com.belvofen.pzoprotocol.rewards.DeadDecisionResponseBin

internal class HudDeathHelpHandler(
    private val hud: Hud
) : (BincoInterface) -> Unit {

    override fun invoke(response: BincoInterface) {
        Gdx.app.postRunnable {
            val resp = response as? DeadDecisionResponseBin ?: return@postRunnable
            when (resp) {
                DeadDecisionResponseBin.SUCCESS -> {
                    hud.deathChoiceLocked = true
                    // This is wall-clock epoch milliseconds, so any elapsed time measured against
                    // it must also use System.currentTimeMillis.
                    hud.deathWaitHelpStartedAtMs = System.currentTimeMillis()
                    // The title changes only if the HUD currently holds a death title label.
                    hud.deathTitleLabel?.setText("Ожидаем помощи")
                }
                DeadDecisionResponseBin.TOO_EARLY -> {
                    hud.showMessage("Пока рано")
                }
                else -> Unit
            }
        }
    }
}
