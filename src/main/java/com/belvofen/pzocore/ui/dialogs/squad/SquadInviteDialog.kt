/*
 * Shows an incoming squad invite and answers it over the game connection, using the inviter id
 * stored in GameState. setWindow fills in the inviter name and adds the buttons before the dialog
 * is shown. The accept and decline buttons send their request and then hide the dialog. hide is
 * the single exit path: if no answer was sent yet, it sends a decline, then clears the invite
 * fields in GameState and resets the answer flags so the same instance can be reused.
 */
package com.belvofen.pzocore.ui.dialogs.squad

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzoprotocol.squad.SquadInviteAcceptRequestBin
import com.belvofen.pzoprotocol.squad.SquadInviteDeclineRequestBin

class SquadInviteDialog(
    skin: Skin,
    private val gameState: GameState
) : ClosableDialog("", skin) {
    private val description = Label("", skin)

    private val acceptButton = TextButton("Принять", skin).apply {
        addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                val from = gameState.squadInviteFromPlayerId
                // A negative id means no invite is pending. In that case nothing is sent and
                // acceptSent stays false; hide's fallback decline then sends nothing either,
                // because it makes the same check.
                if (from >= 0) {
                    gameState.connection.send(SquadInviteAcceptRequestBin(from))
                    acceptSent = true
                }
                hide()
                super.clicked(event, x, y)
            }
        })
    }

    private val declineButton = TextButton("Отклонить", skin).apply {
        addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                sendDecline()
                declineSent = true
                hide()
                super.clicked(event, x, y)
            }
        })
    }

    /**
     * The buttons set these flags just before calling hide, so hide does not send a second answer.
     * Both flags are cleared at the end of hide.
     */
    private var declineSent = false
    private var acceptSent = false

    init {
        contentTable.add(description)
        titleLabel.setText("Приглашение в отряд")
        titleLabel.pack()
    }

    private fun sendDecline() {
        val from = gameState.squadInviteFromPlayerId
        if (from >= 0) {
            gameState.connection.send(SquadInviteDeclineRequestBin(from))
        }
    }

    override fun hide() {
        if (!declineSent && !acceptSent) sendDecline()
        gameState.squadInvitePending = false
        gameState.squadInviteFromPlayerId = -1
        gameState.squadInviteFromName = ""
        declineSent = false
        acceptSent = false
        super.hide()
    }

    fun setWindow(inviterName: String) {
        // Clearing first keeps repeated calls from adding duplicate buttons.
        buttonTable.clearChildren()
        description.setText("Игрок $inviterName приглашает вас в отряд")
        description.pack()
        buttonTable.add(acceptButton)
        buttonTable.add(declineButton)
        pack()
    }
}
