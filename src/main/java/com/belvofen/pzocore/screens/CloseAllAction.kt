/*
 * Menu click handler that simply forwards to the screen's closeAll.
 */
package com.belvofen.pzocore.screens

internal class CloseAllAction(private val screen: MenuScreen) : () -> Unit {
    override fun invoke() {
        screen.closeAll()
    }
}
