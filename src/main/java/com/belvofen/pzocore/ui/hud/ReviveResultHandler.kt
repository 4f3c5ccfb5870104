/*
 * Turns the server's reply to a revive attempt into a HUD message on the render thread. Each known
 * RevivePlayerResponseBin value has its own text.
 */
package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.Gdx
import com.belvofen.binco.BincoInterface
import com.belvofen.pzoprotocol.rewards.RevivePlayerResponseBin

internal class ReviveResultHandler(
    private val hud: Hud
) : (BincoInterface) -> Unit {

    override fun invoke(response: BincoInterface) {
        Gdx.app.postRunnable {
            // For any other response type, as? gives null. Null matches no branch, so it reaches
            // the generic failure message.
            when (response as? RevivePlayerResponseBin) {
                RevivePlayerResponseBin.SUCCESS -> hud.showMessage("Сталкер поднят")
                RevivePlayerResponseBin.NO_MEDKITS -> hud.showMessage("Нужно 3 обычные аптечки")
                RevivePlayerResponseBin.TOO_FAR -> hud.showMessage("Подойдите ближе")
                RevivePlayerResponseBin.TARGET_NOT_WAITING -> hud.showMessage("Цель уже не ждёт помощи")
                RevivePlayerResponseBin.INVALID_STATE -> hud.showMessage("Вы не можете помогать в этом состоянии")
                else -> hud.showMessage("Не удалось помочь")
            }
        }
    }
}
