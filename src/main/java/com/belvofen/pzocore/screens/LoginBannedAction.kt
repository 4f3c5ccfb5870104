/*
 * Handles a ban response by clearing the pending-auth flag and timestamp, showing the server's
 * message, and swapping the menu group for gautreg.
 */
package com.belvofen.pzocore.screens

import com.belvofen.binco.BincoInterface
import com.belvofen.pzoprotocol.LoginBannedResponseBin

internal class LoginBannedAction(
    private val screen: MenuScreen,
    private val response: BincoInterface
) : () -> Unit {
    override fun invoke() {
        screen.authInFlight = false
        screen.authRequestedAt = 0L
        val banned = response as LoginBannedResponseBin
        screen.setMessage(banned.message)
        screen.gautreg.isVisible = true
        screen.menu.isVisible = false
    }
}
