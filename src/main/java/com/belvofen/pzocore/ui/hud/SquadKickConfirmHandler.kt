/*
 * Once a confirmation dialog returns, sends a kick request for the bound member id, but only if
 * confirmed. Send failures are printed and swallowed.
 */
package com.belvofen.pzocore.ui.hud

import com.belvofen.pzoprotocol.squad.SquadKickRequestBin

internal class SquadKickConfirmHandler(
    private val hud: Hud,
    private val memberId: Int
) : (Boolean) -> Unit {

    override fun invoke(confirmed: Boolean) {
        if (confirmed) {
            try {
                hud.gameState.connection.send(SquadKickRequestBin(memberId))
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }
}
