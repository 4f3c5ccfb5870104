/*
 * Turns a no-argument action into a click listener that plays the click sound, runs the action,
 * then calls the ClickListener default.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.belvofen.pzocore.utils.Sounds

class SmallButtonClickListener(
    private val onClick: () -> Unit,
) : ClickListener() {
    override fun clicked(event: InputEvent?, x: Float, y: Float) {
        // The sound plays before onClick runs.
        Sounds.playClick()
        onClick()
        super.clicked(event, x, y)
    }
}
