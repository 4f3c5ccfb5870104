/*
 * Click handler that starts the menu-to-game sound fade, then asks the screen manager for the game
 * screen.
 */
package com.belvofen.pzocore.screens

import com.belvofen.pzocore.utils.Sounds

internal class EnterGameAction(private val screen: MenuScreen) : () -> Unit {
    override fun invoke() {
        Sounds.fadeMenuToGameAmbient()
        screen.game.screenManager.setGameScreen()
    }
}
