/*
 * Handles a click on the blessing overlay. It hides the overlay table, clears the HUD's reveal
 * flag and sets its active blessing round id to 0.
 */
package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener

internal class HudBlessingOverlayClick(
    private val overlay: Table,
    private val hud: Hud
) : ClickListener() {

    override fun clicked(event: InputEvent?, x: Float, y: Float) {
        overlay.isVisible = false
        hud.blessingRevealDone = false
        hud.blessingRoundIdActive = 0
    }
}
