/*
 * Declares a closable dialog that keeps references to the game state and HUD, plus a flag marked
 * for cross-thread visibility. A nested table class, styled by a skin, holds the widgets and state
 * for a chat page: a peer list and a conversation, each wrapped in its own scroll pane, recipient
 * and message fields, a send button, the selected peer, a tick counter, a rebuild key and a date
 * formatter.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Scaling
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.ui.dialogs.dialogs.ConfirmDialog
import com.belvofen.pzocore.ui.hud.Hud
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzoresources.items.Template

import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref

class PdaDialog(
    private val gameState: GameState,
    private val hud: Hud,
) : ClosableDialog() {

    @Volatile
    private var donatePurchaseInFlight = false
    

    private class ChatPage(
        private val gameState: GameState,
        private val hud: Hud,
        skin: Skin,
    ) : Table(skin) {
        private val peerTable: Table = Table(skin)
        private val convTable: Table = Table(skin)
        private val toField: TextField = TextField("", skin)
        private val messageField: TextField = TextField("", skin)
        private val sendButton: TextButton = TextButton("", skin)
        /**
         * Field initializers run in declaration order, so peerTable and convTable must stay
         * declared above these panes or the panes receive null.
         */
        private val peerScroll: ScrollPane = ScrollPane(peerTable, skin)
        private val convScroll: ScrollPane = ScrollPane(convTable, skin)
        /**
         * A null value here means no peer is selected.
         */
        private var selectedPeer: String? = null
        private var uiTick = 0
        private var lastRebuildKey = 0L
        /**
         * With no pattern given, this formatter uses the default locale's pattern, and a
         * SimpleDateFormat instance is not thread-safe.
         */
        private val mailDateFmt: SimpleDateFormat = SimpleDateFormat()
    }
}
