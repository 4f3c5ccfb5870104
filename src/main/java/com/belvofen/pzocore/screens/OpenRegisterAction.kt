/*
 * Sets autreg true and then does what the login handler does, hiding the title and divider and
 * calling openAuth.
 */
package com.belvofen.pzocore.screens

internal class OpenRegisterAction(private val screen: MenuScreen) : () -> Unit {
    override fun invoke() {
        screen.autreg = true
        screen.menuDivider.isVisible = false
        screen.gameTitle.isVisible = false
        screen.openAuth()
    }
}
