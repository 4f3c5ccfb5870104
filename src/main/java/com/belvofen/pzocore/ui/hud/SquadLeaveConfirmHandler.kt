/*
 * Sends a squad leave request when the confirmation is accepted. Unlike the kick handler, it does
 * not catch send exceptions, so they propagate to the caller.
 */
package com.belvofen.pzocore.ui.hud

import com.belvofen.pzoprotocol.squad.SquadLeaveRequestBin

internal class SquadLeaveConfirmHandler(
    private val hud: Hud
) : (Boolean) -> Unit {

    override fun invoke(confirmed: Boolean) {
        if (confirmed) {
            hud.gameState.connection.send(SquadLeaveRequestBin())
        }
    }
}
