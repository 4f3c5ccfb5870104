/*
 * Shows an incoming exchange offer with accept and reject buttons and leaves the actual reply to
 * the two callbacks passed in. A callback that returns true marks its reply as sent and closes the
 * dialog. hide sends a dismiss only when a request id is set and neither reply went out, so
 * closing the dialog any other way still declines. It then clears the pending request in the
 * shared GameState and resets both flags so the dialog can be shown again. The buttons appear only
 * after setWindow has run.
 */
package com.belvofen.pzocore.ui.dialogs.exchange

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzoprotocol.exchange.DismissExchangeRequestBin

class ExchangeRequestDialog(
    skin: Skin,
    val gameState: GameState,
    onSubmitButton: () -> Boolean,
    onRejectButton: () -> Boolean
) : ClosableDialog("", skin) {

    private val description = Label("", skin)
    /**
     * Set only after the reject callback reports success, so hide does not send a second dismiss.
     */
    private var dismissSent = false
    /**
     * Set only after the accept callback reports success, so accepting never also sends a dismiss.
     */
    private var submitSent = false

    private val submitButton = TextButton("Принять", skin).apply {
        addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                // If the callback returns false, no flag changes and the dialog stays open.
                if (onSubmitButton()) {
                    submitSent = true
                    hide()
                }
                super.clicked(event, x, y)
            }
        })
    }

    private val cancelButton = TextButton("Отклонть", skin).apply {
        addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                if (onRejectButton()) {
                    dismissSent = true
                    hide()
                }
                super.clicked(event, x, y)
            }
        })
    }

    override fun hide() {
        val exId = gameState.exchangeRequestId

        // An id of zero or less means no open request. For example, closing with id 7 while both
        // flags are false sends exactly one DismissExchangeRequestBin.
        if (exId > 0 && !dismissSent && !submitSent) {
            gameState.connection.send(DismissExchangeRequestBin())
        }

        // The GameState is reset whichever way the dialog closed.
        gameState.exchangeRequestId = 0
        gameState.exchangeRequestPending = false
        dismissSent = false
        submitSent = false

        super.hide()
    }

    init {
        contentTable.add(description)
        titleLabel.setText("Предложение обмена")
        titleLabel.pack()
    }

    fun setWindow(player: Player) {
        // Clearing first keeps repeated calls from adding the same two buttons again.
        buttonTable.clearChildren()

        description.setText("Игрок ${player.name} предлагает обмен")
        description.pack()

        buttonTable.add(submitButton)
        buttonTable.add(cancelButton)

        pack()
    }

    fun setWindow(playerName: String) {
        buttonTable.clearChildren()

        description.setText("Игрок $playerName предлагает обмен")
        description.pack()

        buttonTable.add(submitButton)
        buttonTable.add(cancelButton)

        pack()
    }
}
