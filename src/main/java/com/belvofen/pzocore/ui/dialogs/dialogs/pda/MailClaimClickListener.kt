/*
 * Plays the click sound and asks the hero to claim one mail entry by its id when the button is
 * clicked; the hero here must be non-null.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.belvofen.pzocore.entities.Hero
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.utils.Sounds

class MailClaimClickListener(
    private val hero: Hero,
    private val mail: GameState.MailboxEntryUi
) : ClickListener() {
    override fun clicked(event: InputEvent?, x: Float, y: Float) {
        Sounds.playClick(); hero.claimMail(mail.id)
    }
}
