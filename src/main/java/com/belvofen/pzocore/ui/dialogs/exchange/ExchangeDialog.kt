/*
 * Shows a modal trade window with three five-column grids: your inventory, the items you offer,
 * and the items the other side offers. Money labels sit under the grids, with a cancel button and
 * an agree checkbox below them. Local edits go through the item dialog or the money dialog and
 * change gameState.exchange. sendOffer then pushes the whole offer to the server and clears both
 * agreement flags, and refresh redraws every grid. Server-side changes arrive through
 * gameState.exchangeUiDirty, which act checks every frame. Closing the window while an exchange is
 * active sends one dismiss request.
 */
package com.belvofen.pzocore.ui.dialogs.exchange

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.ui.hud.Hud
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzoprotocol.exchange.DismissExchangeRequestBin
import com.belvofen.pzoprotocol.exchange.ExchangeItemsUpdateRequestBin
import com.belvofen.pzoprotocol.exchange.ExchangeReadyRequestBin
import com.belvofen.pzoprotocol.exchange.ExchangeUnreadyRequestBin
import com.belvofen.pzoprotocol.items.ItemBin
import com.belvofen.pzoresources.items.Impl

class ExchangeDialog(
    val gameState: GameState,
    skin: Skin,
    val hud: Hud
) : ClosableDialog("Обмен", skin) {

    /**
     * These constants size the three scroll viewports. Width is 5*36 + 4*0 = 180 and height is
     * 4*36 + 3*0 = 144, so four rows show before scrolling starts.
     */
    private companion object {
        const val COLS = 5
        const val VISIBLE_ROWS = 4
        const val SLOT = 36f
        const val ICON = 32f
        const val PAD = 0f
        const val BORDER = 1f
    }

    /**
     * Colors for the panel fill, the plain slot frame, the tint of an offer panel once that side
     * has agreed, and the two frame colors for higher loot levels.
     */
    private val STALKER_BG = Color(0.17f, 0.15f, 0.13f, 0.98f)
    private val STALKER_BORDER = Color(0.38f, 0.35f, 0.32f, 1f)
    private val STALKER_READY = Color(0.20f, 0.45f, 0.20f, 0.95f)
    private val STALKER_LOOT_MID = Color(0.92f, 0.78f, 0.18f, 1f)
    private val STALKER_LOOT_HIGH = Color(0.55f, 0.12f, 0.14f, 1f)

    private val itemsLabel = Label("Ваши предметы:", skin)
    private val moneyLabel = Label("", skin)
    /**
     * Padding is top, left, bottom, right, so the grid gets a 1px margin on the left and bottom
     * only, on a dark background.
     */
    private val itemsTable = Table().apply {
        top()
        pad(0f, 1f, 1f, 0f)
        background = DrawUtils.generateDrawableColor(STALKER_BG)
    }
    /**
     * Only vertical scrolling is allowed. The scrollbars stay visible, and overscroll is off with
     * clamping on, so the pane stops exactly at the grid's edges.
     */
    private val itemsScroll = ScrollPane(itemsTable, skin).apply {
        setScrollingDisabled(true, false)
        setFadeScrollBars(false)
        setOverscroll(false, false)
        setClamp(true)
    }

    private val youProposedLabel = Label("Предлагаете вы:", skin)
    private val youProposedMoneyLabel = Label("", skin)
    private val youProposedTable = Table().apply {
        top()
        pad(0f, 1f, 1f, 0f)
        background = DrawUtils.generateDrawableColor(STALKER_BG)
    }
    private val youProposedScroll = ScrollPane(youProposedTable, skin).apply {
        setScrollingDisabled(true, false)
        setFadeScrollBars(false)
        setOverscroll(false, false)
        setClamp(true)
    }

    private val hisProposedLabel = Label("Предлагают вам:", skin)
    private val hisProposedMoneyLabel = Label("", skin)
    private val hisProposedTable = Table().apply {
        top()
        pad(0f, 1f, 1f, 0f)
        background = DrawUtils.generateDrawableColor(STALKER_BG)
    }
    private val hisProposedScroll = ScrollPane(hisProposedTable, skin).apply {
        setScrollingDisabled(true, false)
        setFadeScrollBars(false)
        setOverscroll(false, false)
        setClamp(true)
    }

    /**
     * The checkbox mirrors ex.youSubmited. sendOffer, show and the dirty-flag path in act all set
     * it directly.
     */
    private val submit = CheckBox("Согласен", skin)
    private val cancel = TextButton("Отменить сделку", skin)

    /**
     * Keeps the dismiss request to one per close when both the cancel button and hide would
     * otherwise send it.
     */
    private var dismissSent = false

    private val moneyInputDialog = MoneyInputDialog(skin)
    /**
     * Each callback returns false when there is no exchange or when you have already agreed.
     * Otherwise it returns true, even if the offer did not change.
     */
    private val exchangeItemDialog = ExchangeItemDialog(
        skin,
        gameState,
        onAddButton = { item ->
            val ex = gameState.exchange
            if (ex == null) {
                false
            } else when {
                // While you are agreed, the offered set cannot change. Otherwise the agreement
                // would cover a different offer.
                ex.youSubmited -> {
                    hud.showMessage("Сначала снимите согласие")
                    false
                }
                else -> {
                    // Checking contains first keeps duplicate ids out of the list and avoids
                    // resending an offer that did not change.
                    if (!ex.youProposedItems.contains(item.id)) {
                        ex.youProposedItems.add(item.id)
                        sendOffer()
                        refresh()
                    }
                    true
                }
            }
        },
        onRemoveButton = { item ->
            val ex = gameState.exchange
            if (ex == null) {
                false
            } else when {
                ex.youSubmited -> {
                    hud.showMessage("Сначала снимите согласие")
                    false
                }
                else -> {
                    // remove returns false for an id that is not in the list, so nothing is sent
                    // or redrawn in that case.
                    if (ex.youProposedItems.remove(item.id)) {
                        sendOffer()
                        refresh()
                    }
                    true
                }
            }
        }
    )

    init {
        isModal = true
        setMovable(false)
        setResizable(false)
        this.setTransform(true)
        this.setClip(false)
        // The default Dialog listeners and cells are cleared, and the whole layout is rebuilt in
        // contentTable as three columns: labels, grids, money, then buttons.
        buttonTable.listeners.forEach { buttonTable.removeListener(it) }
        contentTable.clearChildren()
        buttonTable.clearChildren()

        contentTable.add(itemsLabel)
        contentTable.add(youProposedLabel)
        contentTable.add(hisProposedLabel).row()

        val viewportWidth = (COLS * SLOT) + ((COLS - 1) * PAD)
        val viewportHeight = (VISIBLE_ROWS * SLOT) + ((VISIBLE_ROWS - 1) * PAD)

        contentTable.add(itemsScroll).width(viewportWidth).height(viewportHeight)
        contentTable.add(youProposedScroll).width(viewportWidth).height(viewportHeight)
        contentTable.add(hisProposedScroll).width(viewportWidth).height(viewportHeight)
        contentTable.row()

        // The money icon and the hero's money sit in a small nested table, so they share the first
        // column's cell.
        val moneyIcon = Image(Texture("ui/money.png")).apply { setSize(14f, 14f) }
        val moneyHeader = Table()
        moneyHeader.add(moneyIcon).size(14f, 14f).padRight(4f)
        moneyHeader.add(moneyLabel)

        contentTable.add(moneyHeader)
        contentTable.add(youProposedMoneyLabel)
        contentTable.add(hisProposedMoneyLabel).row()
        contentTable.row()
        // The empty cell in the middle expands, which pushes cancel to the left edge and the
        // checkbox to the right edge.
        contentTable.add(cancel).left().padTop(6f)
        contentTable.add().expandX().fillX()
        contentTable.add(submit).right().padTop(6f)

        // Clicking the offered amount opens the money dialog. The click is refused while either
        // side has agreed.
        youProposedMoneyLabel.addListener(object : com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                val ex = gameState.exchange ?: return
                if (ex.youSubmited || ex.hisSubmited) {
                    hud.showMessage("Сначала снимите согласие / дождитесь отмены")
                    return
                }
                // The callback runs only when OK is pressed. It stores the value, sends the full
                // offer (which clears both agreements) and redraws.
                moneyInputDialog.open(ex.youProposedMoney) { value ->
                    ex.youProposedMoney = value
                    sendOffer()
                    refresh()
                }
                moneyInputDialog.show(stage)
                super.clicked(event, x, y)
            }
        })

        // dismissSent is set before hide, so the hide override does not send a second dismiss.
        cancel.addListener(object : com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                dismissSent = true
                gameState.connection.send(DismissExchangeRequestBin())
                hide()
                super.clicked(event, x, y)
            }
        })

        // libgdx toggles the checkbox in its own listener, which was added first, so isChecked
        // already holds the new state here. Checked sends Ready and unchecked sends Unready.
        submit.addListener(object : com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                val ex = gameState.exchange ?: return
                if (submit.isChecked) {
                    ex.youSubmited = true
                    gameState.connection.send(ExchangeReadyRequestBin())
                } else {
                    ex.youSubmited = false
                    gameState.connection.send(ExchangeUnreadyRequestBin())
                }
                refresh()
                super.clicked(event, x, y)
            }
        })

        refresh()
    }

    /**
     * Closing by any route while an exchange is active sends a dismiss unless cancel already sent
     * one. The flag is reset after super.hide so the next opening starts clean.
     */
    override fun hide() {
        val exActive = gameState.exchange != null
        if (exActive && !dismissSent) {
            dismissSent = true
            gameState.connection.send(DismissExchangeRequestBin())
        }
        super.hide()
        dismissSent = false
    }

    override fun act(delta: Float) {
        // The money dialog is ticked here only while it is not on a stage. Once shown, its stage
        // updates it.
        if (moneyInputDialog.stage == null) moneyInputDialog.act(delta)
        if (gameState.exchangeUiDirty) {
            // The flag is cleared before redrawing, so one server update causes exactly one
            // refresh. With no exchange, the checkbox ends up unchecked.
            gameState.exchangeUiDirty = false
            val ex = gameState.exchange
            submit.isChecked = ex?.youSubmited == true
            refresh()
        }
        super.act(delta)
    }

    /**
     * Sends the complete item list and amount, not a change. Both agreement flags are then cleared
     * locally and the box is unchecked, so any change to the offer needs both sides to agree
     * again.
     */
    private fun sendOffer() {
        val ex = gameState.exchange ?: return
        gameState.connection.send(
            ExchangeItemsUpdateRequestBin(
                itemsList = ex.youProposedItems,
                money = ex.youProposedMoney
            )
        )
        ex.youSubmited = false
        ex.hisSubmited = false
        submit.isChecked = false
    }

    /**
     * Each step returns early when hero or exchange is null. The panels then keep their last
     * contents.
     */
    private fun refresh() {
        setMoney()
        setUpItemsBlock()
        setUpYouProposedItemsBlock()
        setUpHisProposedItemsBlock()
    }

    /**
     * Levels up to 4 get the plain frame, 5 to 7 the mid color, and 8 or more the high color. For
     * example, level 6 gives STALKER_LOOT_MID.
     */
    private fun borderColorForLootLevel(level: Int): Color = when {
        level <= 0 -> STALKER_BORDER
        level <= 4 -> STALKER_BORDER
        level <= 7 -> STALKER_LOOT_MID
        else -> STALKER_LOOT_HIGH
    }

    /**
     * Level 0 or less shows no badge. pack measures the scaled label so it can be placed in the
     * slot's top-right corner, 2px from the right edge and 1px from the top.
     */
    private fun addLootLevelBadge(group: Group, level: Int) {
        if (level <= 0) return
        val badge = Label("ур.$level", skin)
        badge.setFontScale(0.45f)
        badge.pack()
        badge.color = Color(1f, 0.93f, 0.7f, 1f)
        badge.setPosition(36f - badge.width - 2f, 36f - badge.height - 1f)
        group.addActor(badge)
    }

    /**
     * Builds a throwaway item from the template for bin.type only to test whether it is an
     * Impl.Item. A failed lookup or creation counts as level 0. For an Impl.Item, the level is
     * bin.durMax clamped to 0..10.
     */
    private fun lootLevelFromBinItem(bin: ItemBin): Int {
        // превью по bin.type через шаблон, чтобы понять, предмет ли это
        val preview = try {
            ItemsRepo.getByCode(bin.type).createItem(-1)
        } catch (e: Exception) {
            null
        }
        if (preview !is Impl.Item) return 0
        return try {
            bin.durMax.coerceIn(0, 10)
        } catch (e: Throwable) {
            0
        }
    }

    /**
     * Shows the hero's money and both offered amounts. Each offer panel turns STALKER_READY when
     * its side has agreed and STALKER_BG otherwise.
     */
    private fun setMoney() {
        val state = gameState.hero ?: return
        val ex = gameState.exchange ?: return

        moneyLabel.setText(state.money.toString())
        youProposedMoneyLabel.setText(ex.youProposedMoney.toString())
        hisProposedMoneyLabel.setText(ex.hisProposedMoney.toString())

        val bgYou: TextureRegionDrawable = if (ex.youSubmited) DrawUtils.generateDrawableColor(STALKER_READY) else DrawUtils.generateDrawableColor(STALKER_BG)
        val bgHis: TextureRegionDrawable = if (ex.hisSubmited) DrawUtils.generateDrawableColor(STALKER_READY) else DrawUtils.generateDrawableColor(STALKER_BG)

        youProposedTable.background = bgYou
        hisProposedTable.background = bgHis
    }

    /**
     * Draws up to itemSlots inventory items, then pads with empty slots so the grid always has
     * itemSlots cells. A row break follows every fifth cell. For example, 12 slots and 7 items
     * give 7 item cells and 5 empty ones, with breaks after cells 5 and 10. Items past the slot
     * count are not drawn.
     */
    private fun setUpItemsBlock() {
        val state = gameState.hero ?: return
        itemsTable.clear()
        val inventoryCount = state.inventory.itemSlots
        var x = 0
        state.inventory.items.forEach { item ->
            if (x >= inventoryCount) return@forEach
            val imageDrawableItem = ItemsRepo.getImage(item.template.typeItem).drawable
            val lootItem = item as? Impl.Item
            // Only Impl.Item carries lootMobLevel. It is clamped to 0..10, and any other item
            // counts as level 0.
            val lootLevel = if (lootItem != null) lootItem.lootMobLevel.coerceIn(0, 10) else 0
            val container = slot(imageDrawableItem, item.count, lootLevel)
            // Clicking an inventory slot opens the item dialog, whose add and remove callbacks are
            // defined above.
            container.addListener(object : com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
                override fun clicked(event: InputEvent, x: Float, y: Float) {
                    exchangeItemDialog.setWindow(item, imageDrawableItem)
                    exchangeItemDialog.show(stage)
                    super.clicked(event, x, y)
                }
            })
            itemsTable.add(container).size(36f, 36f).pad(0f)
            x += 1
            if (x % 5 == 0) itemsTable.row()
        }
        // добавляем недостающее
        while (x < inventoryCount) {
            itemsTable.add(emptySlot()).size(36f, 36f).pad(0f)
            x += 1
            if (x % 5 == 0) itemsTable.row()
        }
        itemsTable.pack()
    }

    /**
     * Offered ids are looked up in the current inventory. An id with no matching item is skipped
     * without using a cell, and the grid is padded up to the inventory's slot count.
     */
    private fun setUpYouProposedItemsBlock() {
        val hero = gameState.hero ?: return
        val ex = gameState.exchange ?: return
        youProposedTable.clear()
        val slots = hero.inventory.itemSlots
        var x = 0
        ex.youProposedItems.forEach { itemId ->
            if (x >= slots) return@forEach
            val item = hero.inventory.items.firstOrNull { it.id == itemId } ?: return@forEach
            val drawable = ItemsRepo.getImage(item.template.typeItem).drawable
            val lootItem = item as? Impl.Item
            val lootLevel = if (lootItem != null) lootItem.lootMobLevel.coerceIn(0, 10) else 0
            val container = slot(drawable, item.count, lootLevel)
            // Clicking an offered item opens the same item dialog, so it can be removed from here
            // as well.
            container.addListener(object : com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
                override fun clicked(event: InputEvent, x: Float, y: Float) {
                    exchangeItemDialog.setWindow(item, drawable)
                    exchangeItemDialog.show(stage)
                    super.clicked(event, x, y)
                }
            })
            youProposedTable.add(container).size(36f, 36f).pad(0f)
            x += 1
            if (x % 5 == 0) youProposedTable.row()
        }
        while (x < slots) {
            youProposedTable.add(emptySlot()).size(36f, 36f).pad(0f)
            x += 1
            if (x % 5 == 0) youProposedTable.row()
        }
        youProposedTable.pack()
    }

    private fun setUpHisProposedItemsBlock() {
        val hero = gameState.hero ?: return
        val ex = gameState.exchange ?: return
        hisProposedTable.clear()
        // The partner's grid is sized by our own slot count, grown to fit every offered item.
        // These slots have no click listener, so the partner's items are display only.
        val slots = maxOf(hero.inventory.itemSlots, ex.hisProposedBinItems.size)
        var x = 0
        ex.hisProposedBinItems.forEach { bin ->
            if (x >= slots) return@forEach
            val drawable = ItemsRepo.getImage(bin.type).drawable
            // The partner's items arrive as protocol records, so the image comes from bin.type and
            // the level from lootLevelFromBinItem.
            val container = slot(drawable, bin.count, lootLevelFromBinItem(bin))
            hisProposedTable.add(container).size(36f, 36f).pad(0f)
            x += 1
            if (x % 5 == 0) hisProposedTable.row()
        }
        while (x < slots) {
            hisProposedTable.add(emptySlot()).size(36f, 36f).pad(0f)
            x += 1
            if (x % 5 == 0) hisProposedTable.row()
        }
        hisProposedTable.pack()
    }

    /**
     * Draws the slot in layers: a 36px frame colored by loot level, a 34px fill inset by 1, the
     * 32px icon inset by 2, a count in the bottom-left only when above 1, and the level badge on
     * top.
     */
    private fun slot(drawable: Drawable, count: Int, lootMobLevel: Int): Group =
            Group().apply {
                setSize(36f, 36f)
                addActor(Image(DrawUtils.generateDrawableColor(borderColorForLootLevel(lootMobLevel))).apply {
                    setPosition(0f, 0f)
                    setSize(36f, 36f)
                })
                addActor(Image(DrawUtils.generateDrawableColor(STALKER_BG)).apply {
                    setPosition(1f, 1f)
                    setSize(34f, 34f)
                })
                addActor(Image(drawable).apply {
                    setPosition(2f, 2f)
                    setSize(32f, 32f)
                })
                if (count > 1) {
                    addActor(Label(count.toString(), skin).apply {
                        setPosition(2f, 1f)
                        setFontScale(0.55f)
                        color = Color.WHITE
                    })
                }
                addLootLevelBadge(this, lootMobLevel)
            }

    /**
     * Same frame and fill as slot, with no icon and always the plain border color.
     */
    private fun emptySlot(): Group =
        Group().apply {
            setSize(36f, 36f)
            addActor(Image(DrawUtils.generateDrawableColor(STALKER_BORDER)).apply {
                setPosition(0f, 0f)
                setSize(36f, 36f)
            })
            addActor(Image(DrawUtils.generateDrawableColor(STALKER_BG)).apply {
                setPosition(1f, 1f)
                setSize(34f, 34f)
            })
        }

    /**
     * A small prompt for an amount. open must be called before show so the callback and starting
     * text are in place.
     */
    private class MoneyInputDialog(
        skin: Skin
    ) : ClosableDialog("Деньги", skin) {
        private val input = TextField("", skin)
        private var onApply: ((Int) -> Unit)? = null

        init {
            isModal = true
            setMovable(true)

            contentTable.add(Label("Сколько денег предложить?", skin)).padBottom(6f).row()
            contentTable.add(input).width(160f).row()

            val ok = TextButton("ОК", skin)
            val cancel = TextButton("Отмена", skin)

            ok.addListener(object : com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
                override fun clicked(event: InputEvent, x: Float, y: Float) {
                    // Blank or non-numeric input becomes 0, and negative input is raised to 0. For
                    // example, " 120 " gives 120, "abc" gives 0 and "-50" gives 0.
                    val v = input.text.trim().toIntOrNull() ?: 0
                    onApply?.invoke(v.coerceAtLeast(0))
                    hide()
                    super.clicked(event, x, y)
                }
            })

            cancel.addListener(object : com.badlogic.gdx.scenes.scene2d.utils.ClickListener() {
                // Cancel closes the prompt without calling the callback, so the offered amount
                // stays as it was.
                override fun clicked(event: InputEvent, x: Float, y: Float) {
                    hide()
                    super.clicked(event, x, y)
                }
            })

            buttonTable.add(ok)
            buttonTable.add(cancel)
        }

        /**
         * Replaces any earlier callback, fills the field with the current amount and packs the
         * dialog to fit.
         */
        fun open(current: Int, onApply: (Int) -> Unit) {
            this.onApply = onApply
            input.text = current.toString()
            pack()
        }
    }

    override fun show(stage: Stage?): Dialog? {
        val d = super.show(stage)
        // если диалог открыли заново — сброс галочки, иначе можно "зайти в готовом состоянии"
        submit.isChecked = false
        dismissSent = false

        // сброс локальных статусов (серверный состав не трогаем)
        gameState.exchange?.let { ex ->
            ex.youSubmited = false
            ex.hisSubmited = false
        }

        stage?.let { st ->
            val maxW = (st.width - 56f).coerceAtMost(980f).coerceAtLeast(200f)
            val maxH = (st.height - 56f).coerceAtMost(560f).coerceAtLeast(200f)
            setSize(maxW, maxH)
            setPosition((st.width - width) / 2f, (st.height - height) / 2f)
        }

        // Redrawing after the resets makes both offer panels show the not-agreed background.
        refresh()
        return d
    }
}
