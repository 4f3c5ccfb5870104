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
        private val convScroll: ScrollPane

        private var selectedPeer: String? = null

        private var uiTick: Int = 0

        private var lastRebuildKey: Long = Long.MIN_VALUE

        private val mailDateFmt = SimpleDateFormat("dd.MM.yyyy HH:mm")

        init {
            val peerScroll = ScrollPane(peerTable, skin)
            convScroll = ScrollPane(convTable, skin)
            peerScroll.fadeScrollBars = false
            convScroll.fadeScrollBars = false
            unfocusOnScroll(peerScroll)
            unfocusOnScroll(convScroll)

            row()
            top().left().add(Label("Переписка", skin)).growX().left().padBottom(6f).row()
            val split = Table(skin)
            split.add(peerScroll).width(168f).grow()
            split.add(convScroll).minWidth(420f).grow().left()
            add(split).growX()
        }

        // Touching a scroll pane drops keyboard focus from any text field.
        private fun unfocusOnScroll(sp: ScrollPane) {
            sp.addListener(object : InputListener() {
                override fun touchDown(
                    event: InputEvent,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    button: Int
                ): Boolean {
                    event.stage.setKeyboardFocus(null)
                    // Returning false leaves the touch unconsumed, so the pane still receives it
                    // and scrolls.
                    return false
                }
            })
        }

        fun update() {
            val k = rebuildKey()
            // Rebuilding every widget is skipped while the key is unchanged. lastRebuildKey starts
            // at Long.MIN_VALUE, so the first call always rebuilds unless rebuildKey() itself
            // returns that value.
            if (k == lastRebuildKey) return
            lastRebuildKey = k
            val hero = gameState.hero
            val entries = gameState.getMailboxEntries()

            val peers = peersSorted()
            // A selected contact that no longer has mail falls back to the first remaining one, or
            // to null when none are left. With no selection, the first contact is picked.
            if (selectedPeer != null && !peers.contains(selectedPeer)) {
                selectedPeer = peers.firstOrNull()
            } else if (selectedPeer == null && peers.isNotEmpty()) {
                selectedPeer = peers.first()
            }

            peerTable.clear()
            peerTable.top().left()
            peerTable.defaults().width(120f).padBottom(4f).left()
            if (peers.isEmpty()) {
                peerTable.add(Label("—", skin).apply { setFontScale(0.85f) }).left().row()
            } else {
                peers.forEach { p ->
                    val sel = p == selectedPeer
                    val btn = TextButton(if (sel) "▶ $p" else p, skin).also {
                        it.label.setFontScale(0.78f)
                        it.touchable = Touchable.enabled
                        it.addListener(object : ClickListener() {
                            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                                Sounds.playClick()
                                selectedPeer = p
                                // Each click that changes mail state or selection bumps uiTick.
                                // Calling super keeps ClickListener's own pressed and over
                                // tracking.
                                uiTick++
                                super.clicked(event, x, y)
                            }
                        })
                    }
                    peerTable.add(btn).left().row()
                }
            }

            convTable.clear()
            convTable.top().left()
            convTable.defaults().growX().padBottom(6f).left()

            val peer = selectedPeer
            if (peer == null) {
                // The hint depends on whether there is any mail at all or only no selection yet.
                val hint = if (entries.isEmpty()) {
                    "Нет писем. Введите ник и сообщение ниже."
                } else {
                    "Выберите контакт слева."
                }
                convTable.add(Label(hint, skin).apply {
                    setWrap(true)
                    setFontScale(0.9f)
                    setColor(Color(0.55f, 0.53f, 0.5f, 1f))
                }).width(481f).left().row()
                return
            }

            // Entries with no mail from this contact fall through to the "no messages" label
            // below.
            val thread = entries.filter { it.from == peer }.sortedBy { it.createdMs }
            if (thread.isEmpty()) {
                convTable.add(Label("Нет сообщений с этим контактом.", skin).apply { setWrap(true) })
                    .width(481f).row()
                return
            }

            thread.forEach { m ->
                val border = Table().apply {
                    pad(1f)
                    background = DrawUtils.generateDrawableColor(Color(0.32f, 0.30f, 0.28f, 1f))
                }
                val inner = Table(skin).apply {
                    background = DrawUtils.generateDrawableColor(
                        if (m.outgoing) Color(0.16f, 0.22f, 0.16f, 0.98f)
                        else Color(0.20f, 0.18f, 0.16f, 0.98f)
                    )
                    pad(6f)
                    top().left()
                    defaults().left().growX()
                }
                val dir = if (m.outgoing) "Вы → $peer" else peer
                // The timestamp is formatted with SimpleDateFormat's default time zone, so it
                // shows device-local time.
                inner.add(Label(
                    "$dir · ${mailDateFmt.format(Date(m.createdMs))}" +
                        if (!m.read && !m.outgoing) " · непрочит." else "",
                    skin
                ).apply {
                    setFontScale(0.82f)
                    setColor(Color(0.80f, 0.78f, 0.74f, 1f))
                    setWrap(true)
                }).width(461f).left().row()
                inner.add(Label(m.body, skin).apply {
                    setFontScale(0.9f)
                    setColor(if (m.outgoing) Color(0.75f, 0.90f, 0.75f, 1f) else Color(0.85f, 0.82f, 0.78f, 1f))
                    setWrap(true)
                }).width(461f).padTop(2f).left().row()
                if (hasLoot(m)) {
                    // The separator appears only when both money and an item are present. For
                    // example, money 500 and itemType "x" with count 2 give "500 руб. · x ×2";
                    // money 0 gives just "x ×2".
                    val att = buildString {
                        if (m.money > 0) append("${m.money} руб.")
                        if (m.money > 0 && m.itemType.isNotBlank() && m.itemCount > 0) append(" · ")
                        if (m.itemType.isNotBlank() && m.itemCount > 0) append("${m.itemType} ×${m.itemCount}")
                    }
                    inner.add(Label(
                        "Вложение: $att${if (m.claimed) " (забрано)" else ""}",
                        skin
                    ).apply {
                        setFontScale(0.82f)
                        setColor(Color(0.55f, 0.85f, 0.55f, 1f))
                        setWrap(true)
                    }).width(461f).padTop(4f).left().row()
                }
                val btnRow = Table(skin)
                // Claiming is offered only for incoming mail with an unclaimed attachment, and
                // only while a hero exists.
                if (hero != null && hasLoot(m) && !m.claimed && !m.outgoing) {
                    btnRow.add(TextButton("Забрать", skin).apply {
                        label.setFontScale(0.8f)
                        touchable = Touchable.enabled
                        addListener(object : ClickListener() {
                            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                                Sounds.playClick()
                                // The entry is marked claimed in game state before the hero call
                                // runs.
                                gameState.applyMailboxAttachmentClaimed(m.id)
                                hero.claimMailboxAttachments(hero.getServerMongoUserId())
                                uiTick++
                                super.clicked(event, x, y)
                            }
                        })
                    }).padRight(6f)
                }
                btnRow.add(TextButton("Удалить", skin).apply {
                    label.setFontScale(0.8f)
                    touchable = Touchable.enabled
                    addListener(object : ClickListener() {
                        override fun clicked(event: InputEvent?, x: Float, y: Float) {
                            Sounds.playClick()
                            gameState.removeMailboxThread(m.id)
                            hero?.removeContact()
                            uiTick++
                            super.clicked(event, x, y)
                        }
                    })
                }).padRight(6f)
                // Only incoming unread mail gets a mark-read button, matching the "непрочит."
                // suffix in the header.
                if (!m.read && !m.outgoing) {
                    btnRow.add(TextButton("Прочитано", skin).apply {
                        label.setFontScale(0.8f)
                        touchable = Touchable.enabled
                        addListener(object : ClickListener() {
                            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                                Sounds.playClick()
                                gameState.setMailboxEntryRead(m.id)
                                hero?.markContactRead()
                                uiTick++
                                super.clicked(event, x, y)
                            }
                        })
                    })
                }
                if (btnRow.children.size > 0) {
                    inner.add(btnRow).left().padTop(6f).row()
                }
                border.add(inner).growX()
                convTable.add(border).growX().row()
            }
            // Layout must be computed before setting the scroll position, or the pane's scroll
            // range is still stale. Setting scrollPercentY to 1 then shows the bottom, where the
            // newest message sits because the thread is sorted by ascending createdMs.
            convScroll.validate()
            convScroll.scrollPercentY = 1f
        }
    }

    private class OnlinePage(
        private val gameState: GameState,
        skin: Skin,
        private val onOpenLevelRewards: () -> Unit,
    ) : Table(skin) {

        private val detailTable = Table(skin)
        private val wearGroup = Group()
        private val statsInner: Table
        private val statIconSize: Float
        private val statFontScale: Float
        private val statsPanelWidth: Float

        private companion object {
            /**
             * These are getters, not stored values, so each access re-reads
             * MobileUi.dialogGridCellSize().
             */
            val CELL_SIZE: Float get() = MobileUi.dialogGridCellSize()
            /**
             * The icon is 4 smaller than the cell but never below 26. With a cell of 48, the icon
             * is 44 and CELL_PAD is 2. With a cell below 30, the icon is larger than the cell and
             * CELL_PAD goes negative, for example -1 at 24.
             */
            val ICON_SIZE: Float get() = (CELL_SIZE - 4f).coerceAtLeast(26f)
            val CELL_PAD: Float get() = (CELL_SIZE - ICON_SIZE) / 2f
            @Deprecated("ratio from former 48")
            const val CELL_BORDER = 1f
            @Deprecated("ratio from former 96")
            const val CENTER_SIZE = 96f
            @Deprecated("ratio from former 6")
            const val SLOT_GAP = 6f
            @Deprecated("ratio from former 204")
            const val WEAR_GROUP_SIZE = 204f
        }

        init {
            top().left()
            defaults().pad(8f).left().growX()
            add(Label("Статистика", skin)).left().row()
            detailTable.top().left()
            detailTable.defaults().pad(4f).left()
            detailTable.setBackground(
                DrawUtils.generateDrawableColor(
                    Color(0.14f, 0.13f, 0.12f, 0.96f)
                )
            )
            detailTable.pad(12f)
            add(detailTable).grow().row()

            statIconSize = 26f
            statFontScale = 0.92f
            statsPanelWidth = 300f 
            statsInner = Table(skin)
            statsInner.top().left()
            statsInner.defaults().pad(2f).left()
            // With childrenOnly, the stats table ignores touches itself but still passes them to
            // its children.
            statsInner.touchable = Touchable.childrenOnly
        }

        /**
         * Positions are bottom-left corners inside a WEAR_GROUP_SIZE square around a centred
         * CENTER_SIZE block, with y growing upward as in scene2d. With cells of 48: cx = cy = (204
         * - 96) / 2 = 54. "gun" lands at (156, 78), to the right and vertically centred. "boots"
         * lands at (78, 0), directly below. The artifacts take the four diagonal corners.
         */
        private fun slotPositions(): List<Pair<String, FloatArray>> {
            val w = WEAR_GROUP_SIZE
            val c = CENTER_SIZE
            val cx = (w - c) / 2f
            val cy = (w - c) / 2f
            val g = SLOT_GAP
            val h = CELL_SIZE / 2f
            return listOf(
                "gun" to floatArrayOf(cx + c + g, cy + c / 2f - h),
                "gloves" to floatArrayOf(cx - CELL_SIZE - g, cy + c / 2f - h),
                "boots" to floatArrayOf(cx + c / 2f - h, cy - CELL_SIZE - g),
                "artifact1" to floatArrayOf(cx - CELL_SIZE - g, cy - CELL_SIZE - g),
                "artifact2" to floatArrayOf(cx - CELL_SIZE - g, cy + c + g),
                "artifact3" to floatArrayOf(cx + c + g, cy - CELL_SIZE - g),
                "artifact4" to floatArrayOf(cx + c + g, cy + c + g),
            )
        }

        private fun makeEmptyCell(): Group {
            val g = Group()
            g.setSize(CELL_SIZE, CELL_SIZE)
            // The dark grey square is added first and the black one is inset by CELL_BORDER on top
            // of it. Children draw in add order, so a CELL_BORDER-wide frame stays visible.
            g.addActor(Image(DrawUtils.generateDrawableColor(Color.DARK_GRAY)).apply { setPosition(0f, 0f); setSize(CELL_SIZE, CELL_SIZE) })
            g.addActor(Image(DrawUtils.generateDrawableColor(Color.BLACK)).apply { setPosition(CELL_BORDER, CELL_BORDER); setSize(CELL_SIZE - 2 * CELL_BORDER, CELL_SIZE - 2 * CELL_BORDER) })
            return g
        }

    }
}
