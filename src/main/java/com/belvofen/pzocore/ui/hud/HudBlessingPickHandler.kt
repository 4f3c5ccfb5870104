/*
 * Handles the response to a blessing pick. It moves onto the render thread, passes a
 * BlessingPickResponseBin to the HUD, and shows a failure message for any other response type.
 */
package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.Gdx
import com.belvofen.binco.BincoInterface
import com.belvofen.pzoprotocol.rewards.BlessingPickResponseBin

internal class HudBlessingPickHandler(
    private val hud: Hud
) : (BincoInterface) -> Unit {

    override fun invoke(response: BincoInterface) {
        // Scene2d widgets are touched on the render thread, so the whole branch is posted there.
        Gdx.app.postRunnable {
            when (response) {
                is BlessingPickResponseBin -> hud.onBlessingPickResult(response)
                else -> hud.showMessage("Не удалось открыть карточку")
            }
        }
    }
}
