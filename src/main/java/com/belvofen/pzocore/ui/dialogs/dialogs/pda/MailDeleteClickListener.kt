/*
 * Plays the click sound and asks the hero to delete one mail entry by its id; with a null hero the
 * sound still plays and nothing else happens.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.belvofen.pzocore.entities.Hero
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.utils.Sounds

class MailDeleteClickListener(
    private val hero: Hero?,
    private val mail: GameState.MailboxEntryUi
) : ClickListener() {
    override fun clicked(event: InputEvent?, x: Float, y: Float) {
        Sounds.playClick(); hero?.deleteMail(mail.id)
    }
}
