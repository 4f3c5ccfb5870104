package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.ui.hud.Hud
import com.belvofen.pzoprotocol.postal.MessageToPlayerResponseBin
import java.text.SimpleDateFormat
import java.util.Locale

class PdaDialog(
    val gameState: GameState,
    val hud: Hud,
    skin: Skin,
) : ClosableDialog(skin) {

    private class ChatPage(
        private val gameState: GameState,
        private val hud: Hud,
        skin: Skin,
    ) : Table(skin) {
        private val peerTable = Table(skin)
        private val convTable = Table(skin)
        private val toField = TextField("", skin).apply {
            maxLength = 64
            messageText = "Ник игрока"
            // Allows characters the font lacks instead of filtering them out.
            setOnlyFontChars(false)
        }
        private val messageField = TextField("", skin).apply {
            maxLength = 2000
            messageText = "Текст сообщения"
            setOnlyFontChars(false)
        }
        private val sendButton = TextButton("Отправить", skin)
        private val peerScroll = ScrollPane(peerTable, skin).apply {
            setFadeScrollBars(false)
            // Scrolls vertically only.
            setScrollingDisabled(true, false)
            setFlickScroll(true)
            setCancelTouchFocus(false)
            setOverscroll(false, false)
            setClamp(true)
        }
        private val convScroll = ScrollPane(convTable, skin).apply {
            setFadeScrollBars(false)
            setScrollingDisabled(true, false)
            setFlickScroll(true)
            setCancelTouchFocus(false)
            setOverscroll(false, false)
            setClamp(true)
        }
        private var selectedPeer: String? = null
        private var uiTick = 0
        private var lastRebuildKey = Long.MIN_VALUE
        private val mailDateFmt = SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault())

        init {
            top().left()
            touchable = Touchable.enabled
            defaults().pad(6f).left().growX()
            unfocusOnScroll(peerScroll)
            unfocusOnScroll(convScroll)
            add(Label("Почта", skin)).left().row()
            add(
                Label(
                    "Слева — контакты, справа — переписка. Исходящие в той же цепочке.",
                    skin,
                ).apply {
                    setWrap(true)
                    setFontScale(0.92f)
                    setColor(Color(0.78f, 0.76f, 0.72f, 1f))
                },
            ).width(590f + 19f).padBottom(4f).left().row()
            val splitRow = Table(skin)
            splitRow.add(
                Label("Контакты", skin).apply { setFontScale(0.9f) },
            ).width(128f).left()
            splitRow.add(
                Label("Переписка", skin).apply { setFontScale(0.9f) },
            ).growX().left()
            splitRow.row()
            splitRow.add(peerScroll).width(128f).height(200f).top().padRight(6f)
            splitRow.add(convScroll).grow().height(200f).top()
            add(splitRow).growX().height(206f).padBottom(8f).row()
            add(Label("Кому:", skin).apply { setFontScale(0.88f) }).left().row()
            add(toField).height(34f).growX().row()
            add(Label("Сообщение:", skin).apply { setFontScale(0.88f) }).left().padTop(2f).row()
            add(messageField).height(38f).growX().row()
            add(sendButton).width(140f).height(36f).padTop(4f).left().row()
            sendButton.addListener(
                object : ClickListener() {
                    override fun clicked(event: InputEvent?, x: Float, y: Float) {
                        this@ChatPage.send()
                        super.clicked(event, x, y)
                    }
                },
            )
            messageField.setTextFieldListener(
                TextField.TextFieldListener { field, c ->
                    if (c == '\n' || c == '\r') {
                        send()
                    }
                },
            )
        }

        private fun send() {
            val to = toField.text.trim()
            val text = messageField.text.trim()
            // Both values are measured after trimming, so whitespace-only input is rejected.
            if (to.length < 2 || text.length < 2) {
                hud.showMessage("Укажите ник и текст (от 2 символов)")
                return
            }
            // With no hero the send is dropped silently, after validation has passed.
            val hero = gameState.hero ?: return
            // Replies that are not MessageToPlayerResponseBin, and codes other than the two below,
            // show nothing.
            hero.sendPrivateMessage(to, text) { bin ->
                if (bin is MessageToPlayerResponseBin) {
                    when (bin) {
                        MessageToPlayerResponseBin.SUCCESS -> {
                            hud.showMessage("Отправлено")
                            // Only the message is cleared; the recipient stays filled for
                            // follow-ups.
                            messageField.text = ""
                            selectedPeer = to
                            uiTick++
                            hero.requestMailbox()
                        }

                        MessageToPlayerResponseBin.USER_NOT_FOUND ->
                            hud.showMessage("Игрок не найден")

                        else -> Unit
                    }
                }
            }
        }

        // Fingerprint of the mailbox contents, used to detect changes.
        private fun mailHash(): Int {
            // Starting from the count means an empty mailbox hashes to 0. Int arithmetic wraps on
            // overflow, which is harmless for a change check.
            var h = gameState.mailboxEntries.size * 31
            for (e in gameState.mailboxEntries) {
                h = h * 31 + e.id
                h = h * 31 + e.body.hashCode()
                h = h * 31 + if (e.claimed) 1 else 0
                h = h * 31 + if (e.read) 1 else 0
                // Outgoing and incoming entries add different constants, so flipping direction
                // alone changes the hash.
                h = h * 31 + if (e.outgoing) 3 else 5
            }
            return h
        }

        /**
         * Folds mail contents, the selected peer and uiTick into one value. The result stays
         * within about ±2.2e14, so it never equals the Long.MIN_VALUE start of lastRebuildKey.
         * With an empty mailbox, no peer and uiTick 0 the key is 0.
         */
        private fun rebuildKey(): Long =
            mailHash() * 100_003L + (selectedPeer?.hashCode()?.toLong() ?: 0L) * 17L + uiTick

        // Senders ordered by their most recent message, newest first.
        private fun peersSorted(): List<String> {
            val entries = gameState.mailboxEntries
            val lastBy = HashMap<String, Long>()
            for (m in entries) {
                // A missing sender counts as time 0; ">=" lets an equal timestamp still register
                // the sender.
                val prev = lastBy[m.from] ?: 0L
                if (m.createdMs >= prev) lastBy[m.from] = m.createdMs
            }
            // Every key has a value here, so the lookup never yields null.
            return lastBy.keys.sortedByDescending { lastBy[it] }
        }

        /**
         * "&&" binds tighter than "||": money alone counts, and items need both a type and a
         * positive count.
         */
        private fun hasLoot(m: GameState.MailboxEntryUi): Boolean =
            m.money > 0 || m.itemType.isNotBlank() && m.itemCount > 0
    }
}
