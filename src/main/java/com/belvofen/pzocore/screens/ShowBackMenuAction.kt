/*
 * Switches to the authors view. It hides the menu, gautreg, social group, title and divider, and
 * shows the authors group and the back item.
 */
package com.belvofen.pzocore.screens

internal class ShowBackMenuAction(private val screen: MenuScreen) : () -> Unit {
    override fun invoke() {
        screen.menu.isVisible = false
        screen.gautreg.isVisible = false
        screen.authorsGroup.isVisible = true
        screen.socialGroup.isVisible = false
        screen.gameTitle.isVisible = false
        screen.menuDivider.isVisible = false
        screen.backItem.isVisible = true
    }
}
