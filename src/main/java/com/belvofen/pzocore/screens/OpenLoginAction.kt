/*
 * Sets autreg false to select login, hides the title and divider, then calls openAuth.
 */
package com.belvofen.pzocore.screens

internal class OpenLoginAction(private val screen: MenuScreen) : () -> Unit {
    override fun invoke() {
        screen.autreg = false
        screen.menuDivider.isVisible = false
        screen.gameTitle.isVisible = false
        screen.openAuth()
    }
}
