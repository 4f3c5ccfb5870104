/*
 * Shows the hero's backpack and the personal stash side by side as slot grids; clicking an item
 * sends a put or take request. refresh rebuilds both grids from GameState and centres the dialog,
 * and show calls it after resetting the watchdog state. A click sets locked, which blocks further
 * clicks until unlockClicks is called. If the lock lasts too long, act re-requests the stash a few
 * times and then unlocks by itself.
 */
package com.belvofen.pzocore.ui.dialogs.stash

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzoprotocol.stash.OpenStashRequestBin
import com.belvofen.pzoprotocol.stash.PutToStashRequestBin
import com.belvofen.pzoprotocol.stash.TakeFromStashRequestBin
import com.belvofen.pzoresources.items.Impl

class PersonalStashDialog(
    private val skin: Skin,
    private val gameState: GameState
) : Dialog("Хранилище", skin) {
    private val closeButton = Image(Texture("windout.png")).apply {
        addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                hide()
                super.clicked(event, x, y)
            }
        })
    }

    private val bagLabel = Label("Рюкзак", skin)
    private val stashLabel = Label("Хранилище", skin)
    private val bagTable = Table(skin)
    private val stashTable = Table(skin)
    /**
     * Horizontal scrolling is off and vertical scrolling stays on, so a grid taller than the
     * 240-unit pane scrolls down.
     */
    private val bagScroll = ScrollPane(bagTable, skin).apply { setScrollingDisabled(true, false) }
    private val stashScroll = ScrollPane(stashTable, skin).apply { setScrollingDisabled(true, false) }
    /**
     * Set on each item click and kept until unlockClicks, so only one put or take request is sent
     * at a time; show does not clear it.
     */
    private var locked = false
    /**
     * Start of the current 12-second watchdog window; show and each resend in act reset it.
     */
    private var openedAtMs: Long = 0L
    private var stashLockWatchdogDone = false
    private var stashSyncResendCount = 0

    init {
        isModal = true
        isMovable = true

        titleTable.add(closeButton).width(40f).height(40f).pad(2f, 8f, 2f, -8f)

        val root = Table()

        val left = Table(skin).apply { setBackground(skin.getDrawable("gray_bg_tiled")) }
        left.add(bagLabel).left().pad(6f).row()
        left.add(bagScroll).width(260f).height(240f).pad(6f)

        val right = Table(skin).apply { setBackground(skin.getDrawable("gray_bg_tiled")) }
        right.add(stashLabel).left().pad(6f).row()
        right.add(stashScroll).width(260f).height(240f).pad(6f)

        root.add(left).pad(6f)
        root.add(right).pad(6f)
        contentTable.add(root).pad(8f)
    }

    override fun show(stage: Stage?): Dialog? {
        openedAtMs = System.currentTimeMillis()
        stashLockWatchdogDone = false
        stashSyncResendCount = 0
        val d = super.show(stage)
        refresh()
        return d
    }

    override fun act(delta: Float) {
        super.act(delta)
        // The watchdog runs only while clicks are locked, at most once per show, and only while
        // the dialog is on a stage.
        if (!locked || stashLockWatchdogDone || stage == null) return
        val elapsed = System.currentTimeMillis() - openedAtMs
        if (elapsed <= 12_000L) return

        // Если клики заблокированы слишком долго, повторно запрашиваем хранилище.
        val npc = gameState.lastOpenStashNpcId
        // Example: locked since t=0 with a known NPC, resends go out just after 12, 24, 36 and 48
        // seconds, and the unlock follows at about 60 seconds. With npc 0 the unlock comes after
        // the first 12 seconds.
        if (npc != 0 && stashSyncResendCount < 4) {
            stashSyncResendCount++
            openedAtMs = System.currentTimeMillis()
            gameState.connection.sendPriority(OpenStashRequestBin(npc))
            return
        }

        // После нескольких попыток разблокируем клики.
        stashLockWatchdogDone = true
        unlockClicks()
        refresh()
    }

    fun lockClicks() { locked = true }

    fun unlockClicks() { locked = false }

    fun refresh() {
        // Without a hero nothing is rebuilt, so the previous grids and labels stay as they were.
        val hero = gameState.hero ?: return
        bagLabel.setText("Рюкзак (${hero.inventory.items.size}/${hero.inventory.itemSlots})")
        stashLabel.setText("Хранилище (${gameState.personalStashItems.size}/${gameState.personalStashMaxSlots})")

        val bagItems = hero.inventory.items.toList().sortedBy { it.id }
        buildGrid(bagTable, hero.inventory.itemSlots, 5, bagItems) { item ->
            if (locked) return@buildGrid
            // Locked before sending, so a second click before the server answers is ignored.
            locked = true
            gameState.connection.send(PutToStashRequestBin(item.id))
        }

        val stashItems = gameState.personalStashItems.toList().sortedBy { it.id }
        buildGrid(stashTable, gameState.personalStashMaxSlots, 5, stashItems) { item ->
            if (locked) return@buildGrid
            locked = true
            gameState.connection.send(TakeFromStashRequestBin(item.id))
        }

        // pack resizes the dialog to the new grid contents. The centred position is then truncated
        // to whole units.
        pack()
        // Center the dialog on the stage after resizing.
        stage?.let { st ->
            setPosition(((st.width - width) / 2f).toInt().toFloat(), ((st.height - height) / 2f).toInt().toFloat())
        }
    }

    /**
     * Rebuilds the table from scratch with one 36-unit cell per slot. The first items.size cells
     * are filled in list order and the rest stay as empty backgrounds; items beyond slots get no
     * cell and cannot be clicked.
     */
    private fun buildGrid(
        table: Table,
        slots: Int,
        cols: Int,
        items: List<Impl>,
        onClick: (Impl) -> Unit
    ) {
        table.clearChildren()
        table.setBackground(skin.getDrawable("gray_bg_tiled"))
        table.pad(6f)

        val cellSize = 36f
        for (i in 0 until slots) {
            val cell = Stack()
            cell.setSize(cellSize, cellSize)

            val bg = Table(skin).apply { setBackground(skin.getDrawable("gray_bg_tiled")) }
            cell.add(bg)

            if (i < items.size) {
                val item = items[i]
                val img = ItemsRepo.getImage(item.template.typeItem).apply {
                    setSize(cellSize, cellSize)
                }
                cell.add(img)
                // The count label appears only for stacks, so a single item shows just its image.
                if (item.count > 1) {
                    val countLabel = Label(item.count.toString(), skin).apply {
                        setAlignment(Align.bottomRight)
                    }
                    val countWrap = Table().apply {
                        bottom()
                        right()
                        add(countLabel).pad(0f, 0f, 2f, 2f)
                    }
                    cell.add(countWrap)
                }
                cell.addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent?, x: Float, y: Float) {
                        onClick(item)
                        super.clicked(event, x, y)
                    }
                })
            }

            table.add(cell).width(cellSize).height(cellSize).pad(2f)
            // Starts a new row after every cols-th cell; with 12 slots and 5 columns the rows hold
            // 5, 5 and 2 cells.
            if ((i + 1) % cols == 0) table.row()
        }
        table.invalidateHierarchy()
    }
}
