/*
 * On each click, plays the click sound and, if the bound tab is enabled, asks the dialog to switch
 * to it.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.belvofen.pzocore.utils.Sounds

class TabButtonClickListener(
    private val tab: PdaDialog.Tab,
    private val dialog: PdaDialog,
) : ClickListener() {

    override fun clicked(event: InputEvent?, x: Float, y: Float) {
        Sounds.playClick()

        // When the tab is disabled, only the sound and the superclass call happen.
        if (tab.enabled) {
            dialog.switchTo(tab)
        }

        super.clicked(event, x, y)
    }
}
