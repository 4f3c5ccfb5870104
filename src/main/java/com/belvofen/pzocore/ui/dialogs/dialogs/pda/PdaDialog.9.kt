/*
 * Builds the PDA dialog over the game state, with a nested chat page that puts a heading above two
 * scroll panes side by side: a narrow peer list on the left and a wider conversation view on the
 * right. All panes are built in the page's init block, and only the conversation pane is kept in a
 * field.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzocore.utils.MobileUi
import com.belvofen.pzocore.utils.Sounds
import java.text.SimpleDateFormat
import java.util.Date

class PdaDialog(private val gameState: GameState) : ClosableDialog() {

    private companion object

    private class ChatPage(skin: Skin, private val gameState: GameState) : Table(skin) {

        private val peerTable = Table(skin)
        private val convTable = Table(skin)
        /**
         * Assigned in init, so it has a value once construction finishes.
         */
        private val convScroll: ScrollPane

        private var selectedPeer: String? = null

        private var uiTick: Int = 0

        private var lastRebuildKey: Long = Long.MIN_VALUE

        /**
         * The pattern gives day, month and four-digit year, then 24-hour time.
         */
        private val mailDateFmt = SimpleDateFormat("dd.MM.yyyy HH:mm")

        init {
            val peerScroll = ScrollPane(peerTable, skin)
            convScroll = ScrollPane(convTable, skin)
            // Both panes keep their scroll bars visible instead of letting them fade out.
            peerScroll.fadeScrollBars = false
            convScroll.fadeScrollBars = false
            unfocusOnScroll(peerScroll)
            unfocusOnScroll(convScroll)

            row()
            top().left().add(Label("Переписка", skin)).growX().left().padBottom(6f).row()
            val split = Table(skin)
            // The peer column is 168 wide and the conversation column is at least 420, so the
            // split needs at least 588 horizontally.
            split.add(peerScroll).width(168f).grow()
            split.add(convScroll).minWidth(420f).grow().left()
            add(split).growX()
        }

    }

}
