/*
 * Builds a modal trading window with two grids: the trader's stock, read from a per-trader JSON
 * list of item codes, and the hero's backpack. Clicking a cell fills the shared item info dialog
 * for buying or selling, and that dialog's callbacks send buy or sell requests through the hero
 * and redraw the backpack. Every frame, act compares the hero's inventory and money with cached
 * snapshots and rebuilds the grids or labels when they differ. traderId must be set before show
 * for the seller grid and buying to work, and show returns null when there is no hero.
 */
package com.belvofen.pzocore.ui.dialogs.trade

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.mapobjects.units.Npc
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.ui.hud.Hud
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzocore.utils.MobileUi
import com.belvofen.pzoprotocol.items.BuyItemResponseBin
import com.belvofen.pzoresources.items.Impl
import com.belvofen.pzoresources.items.Template
import com.belvofen.pzoresources.shop.ShopTradeMath
import com.belvofen.pzocore.utils.TraderPrice
import org.json.JSONArray

class TradeDialog(skin: Skin, val gameState: GameState,  val hud: Hud): ClosableDialog("Торговец", skin) {
    /**
     * Cell palette: a panel background, a darker cell fill, a neutral frame, and two frame colours
     * for loot levels 5–7 and 8–10.
     */
    private val STALKER_BG = Color(0.17f, 0.15f, 0.13f, 0.98f)
    private val STALKER_CELL = Color(0.11f, 0.09f, 0.08f, 0.98f)
    private val STALKER_BORDER = Color(0.38f, 0.35f, 0.32f, 1f)
    private val STALKER_LOOT_MID = Color(0.92f, 0.78f, 0.18f, 1f)
    private val STALKER_LOOT_HIGH = Color(0.55f, 0.12f, 0.14f, 1f)

    /**
     * Backpack grid, cleared and refilled by setUpItemsBlock; sellerTable below is the same for
     * the trader's stock.
     */
    private val itemsTable = Table().apply {
        top()
        pad(0f, 1f, 1f, 0f)
        background = DrawUtils.generateDrawableColor(STALKER_BG)
    }
    private val sellerTable = Table().apply {
        top()
        pad(0f, 1f, 1f, 0f)
        background = DrawUtils.generateDrawableColor(STALKER_BG)
    }

    private val sellerMoneyTitle = Label("", skin)
    private val moneyTitle = Label("", skin)
    private val donatTitle = Label("", skin)
    /**
     * Selects which shops/shop<id>.json file fills the seller grid; while it is null, the seller
     * grid is not rebuilt and the buy callback refuses.
     */
    var traderId: Int? = null

    /**
     * Time of the last buy request that was actually sent, used by the 450 ms throttle in the buy
     * callback.
     */
    private var lastBuyRequestAtMs: Long = 0L

    /**
     * Lazy, so the icon textures load on first show rather than at construction.
     */
    private val moneyTexture by lazy { Texture("ui/money.png") }
    private val anomaliteTexture by lazy { Texture("ui/anomalite.png") }

    /**
     * One info dialog serves both grids; each callback returns true when a request was sent and
     * false when it was refused before sending.
     */
    internal val itemInfoDialog = TradeItemInfoDialog(
        skin = skin,
        onBuyButton = buy@{ item ->
            val traderId = traderId ?: return@buy false
            val mapObjectId = gameState.hero?.targetDialogMapObject?.id ?: return@buy false
            val now = System.currentTimeMillis()
            // Throttle repeated buy requests
            if (now - lastBuyRequestAtMs < 450L) return@buy false
            // The stamp is set only after every check passes, so refused presses do not extend the
            // window; presses at 1000 and 1300 ms send one request, and a press at 1500 ms sends
            // another.
            lastBuyRequestAtMs = now
            // The third argument is passed as 0. The response arrives through the lambda; on
            // success only the backpack is redrawn, while money labels catch up through act.
            gameState.hero?.buyItem(mapObjectId, item.template.typeItem, 0) { response ->
                if (response !is BuyItemResponseBin) return@buyItem
                when (response) {
                    BuyItemResponseBin.NO_MONEY -> hud.showMessage("Недостаточно денег")
                    BuyItemResponseBin.NO_SPACE -> hud.showMessage("Нет места")
                    BuyItemResponseBin.INVALID -> hud.showMessage("Покупка отклонена")
                    BuyItemResponseBin.SUCCESS -> setUpItemsBlock()
                    else -> {}
                }
            }
            true
        },
        onSellButton = sell@{ item ->
            val hero = gameState.hero ?: return@sell false
            val traderObject = hero.targetDialogMapObject ?: return@sell false
            // The sell response is ignored and the backpack is redrawn at once; act redraws again
            // once the inventory no longer equals the snapshot.
            hero.sellItem(traderObject.id, item.id) {}
            setUpItemsBlock()
            true
        },
    )

    init {
        isModal = true
        isMovable = false
        isResizable = false
        isTransform = true
        clip = true
        // Strips the listeners Dialog attaches to its button table, so buttons there do not run
        // the default result-and-hide handling.
        buttonTable.listeners.forEach { buttonTable.removeListener(it) }
    }

    /**
     * Vertical scrolling only, with bars always visible and no bounce past the ends; sellerScroll
     * is configured the same way.
     */
    private val itemsScroll = ScrollPane(itemsTable,skin).apply {
        setScrollingDisabled(true, false)
        setFadeScrollBars(false)
        setScrollbarsOnTop(true)
        setOverscroll(false,false)
        setClamp(true)
    }
    private val sellerScroll = ScrollPane(sellerTable,skin).apply {
        setScrollingDisabled(true, false)
        setFadeScrollBars(false)
        setScrollbarsOnTop(true)
        setOverscroll(false,false)
        setClamp(true)
    }

    /**
     * Snapshots taken at construction; act compares the live values with them to decide when to
     * redraw.
     */
    private var beforeMoney = gameState.hero?.money
    private var beforeDonat = gameState.hero?.donatMoney
    private var beforeState = gameState.hero?.inventory

    override fun show(stage: Stage?): Dialog? {
        // Without a hero, nothing is built and the dialog is not shown.
        gameState.hero ?: return null
        buttonTable.clearChildren()

        // Both grids and the money labels are rebuilt on every show, so reopening reflects the
        // current inventory and trader.
        setUpItemsBlock()
        setUpSellerItemsBlock()
        setMoney()
        val sellerTitle = Label("Продавец:", skin)
        val itemsTitle = Label("В рюкзаке:", skin)
        val table = Table().apply {
            isTransform = true
            clip = true
            add(sellerTitle).left().pad(0f, 4f, 2f, 4f).grow().top()
            add(itemsTitle).right().pad(0f, 4f, 2f, 4f).grow().top()
            row()
            // Each grid keeps at least 100 by 160 units even when empty.
            add(sellerScroll).minWidth(100f).minHeight(96f + 64f).expand().fill().pad(0f,4f,2f,20f).top()
            add(itemsScroll).minWidth(100f).minHeight(96f + 64f).expand().fill().pad(0f, 0f, 2f, 4f).top()
            row()
        }

        val moneyIcon = Image(moneyTexture).apply {
            setSize(16f, 16f)
        }
        val anomaliteIcon = Image(anomaliteTexture).apply {
            setSize(16f, 16f)
        }

        val moneyRow = Table().apply {
            add(moneyIcon).size(16f, 16f).padRight(4f)
            add(moneyTitle)
        }

        val donatRow = Table().apply {
            add(anomaliteIcon).size(16f, 16f).padRight(4f)
            add(donatTitle)
        }

        val moneyBlock = Table().apply {
            add(moneyRow).right()
            row()
            add(donatRow).right().padTop(2f)
        }

        // Third row: the seller money label sits on the left and the hero's money and donat rows
        // on the right.
        table.add(sellerMoneyTitle).left().pad(0f, 4f, 2f, 0f).fill(false, true).expand(true, true)
            .top()
        table.add(moneyBlock).right().pad(0f, 4f, 2f, 4f).grow()
            .top()

        // The content is replaced rather than appended, so repeated show calls do not stack
        // layouts.
        contentTable.clear()
        contentTable.clearChildren()
        contentTable.add(table).padTop(10f).grow().align(Align.top)
        contentTable.pack()
        pack()
        return super.show(stage)
    }

    /**
     * Only the hero's two balances come from game state; the seller label is fixed text.
     */
    fun setMoney() {
        val hero = gameState.hero ?: return

        sellerMoneyTitle.setText("Деньги")
        moneyTitle.setText(hero.money.toString())
        donatTitle.setText(hero.donatMoney.toString())
    }

    override fun act(delta: Float) {

        // Any inventory change rebuilds both grids, which also re-reads the shop file.
        if(beforeState != gameState.hero?.inventory) {
            beforeState = gameState.hero?.inventory
            setUpItemsBlock()
            setUpSellerItemsBlock()
        }

        gameState.hero?.let {
            // A null snapshot or a change in either balance refreshes both snapshots and the
            // labels; the else branch covers a change in donatMoney alone.
            if(beforeMoney == null || beforeMoney != it.money) {
                beforeMoney = it.money
                beforeDonat = it.donatMoney
                setMoney()
            } else {
                if(beforeDonat == null || beforeDonat != it.donatMoney) {
                    beforeMoney = it.money
                    beforeDonat = it.donatMoney
                    setMoney()
                }
            }
        }

        // While the info dialog is not on a stage, it is acted from here so its own actions still
        // advance.
        if (itemInfoDialog.stage == null) itemInfoDialog.act(delta)

        super.act(delta)
    }

    /**
     * Only Impl.Item carries a loot level, clamped to 0..10, so 15 becomes 10; any other Impl
     * counts as 0.
     */
    private fun lootLevelOf(item: Impl): Int =
        (item as? Impl.Item)?.lootMobLevel?.coerceIn(0, 10) ?: 0

    /**
     * Bands: 0 through 4 keep the neutral frame, 5 through 7 get the mid colour, 8 through 10 the
     * high colour.
     */
    private fun borderColorForLootLevel(level: Int): Color {
        if (level <= 0) return STALKER_BORDER
        return when {
            level <= 4 -> STALKER_BORDER
            level <= 7 -> STALKER_LOOT_MID
            else -> STALKER_LOOT_HIGH
        }
    }

    /**
     * Adds a small level label in the cell's top-right corner, inset 2 units from the right and 1
     * from the top; level 0 adds nothing.
     */
    private fun Group.addLootLevelBadge(level: Int, cell: Float) {
        if (level <= 0) return
        val text = "ур.$level"
        val lb = Label(text, skin).apply {
            setFontScale(0.48f)
            pack()
            color = Color(1f, 0.93f, 0.7f, 1f)
            setPosition(cell - width - 2f, cell - height - 1f)
        }
        addActor(lb)
    }

    /**
     * Draws at most itemSlots cells, ten per row: items first in inventory order, then empty
     * cells. With 23 slots and 7 items, 7 item cells and 16 empty cells are drawn, and rows break
     * after the 10th and 20th cell. Items past itemSlots are not shown.
     */
    internal fun setUpItemsBlock() {
        val inv = gameState.hero?.inventory ?: return

        itemsTable.clear()
        val total = inv.itemSlots
        val cols = 10
        val cell = MobileUi.dialogGridCellSize()
        val pad = 2f

        var i = 0
        for (item in inv.items) {
            if (i >= total) break
            val typeItem = item.template.typeItem
            val drawable = ItemsRepo.getImage(typeItem).drawable
            val lootLvl = lootLevelOf(item)
            val group = Group().apply { setSize(cell, cell) }

            // Layering: a full-size frame, a fill inset by 1 unit that leaves a 1-unit border,
            // then the icon drawn over both at full size.
            val border = Image(DrawUtils.generateDrawableColor(borderColorForLootLevel(lootLvl))).apply {
                setPosition(0f, 0f)
                setSize(cell, cell)
            }
            group.addActor(border)

            val bg = Image(DrawUtils.generateDrawableColor(STALKER_CELL)).apply {
                setPosition(1f, 1f)
                setSize(cell - 2f, cell - 2f)
            }
            group.addActor(bg)

            val img = Image(drawable).apply {
                setPosition(0f, 0f)
                setSize(cell, cell)
            }
            group.addActor(img)

            group.addListener(
                object : ClickListener() {
                    override fun clicked(event: InputEvent?, x: Float, y: Float) {
                        val hero = gameState.hero
                        // Integer division happens before multiplying by count. For price 31 and
                        // count 3, base is 15 × 3 = 45; with skill 21, 45 × 1.1 = 49.5 rounds up
                        // to 50.
                        val baseSell = item.template.price / 2 * item.count
                        val bonus = if (hero?.skills?.contains(21) == true) 1.1 else 1.0
                        val sellPrice = if (bonus > 1.0) Math.ceil(baseSell * bonus).toInt() else baseSell
                        val perkNote = if (bonus > 1.0) " (Торговец +10%)" else ""
                        itemInfoDialog.setWindow(
                            false,
                            item,
                            drawable,
                            "Цена продажи: ${sellPrice}р.$perkNote"
                        )
                        itemInfoDialog.show(stage)
                        super.clicked(event, x, y)
                    }
                }
            )
            val text = if (typeItem == "device_mza" || typeItem == "device_mza_1" || typeItem == "device_mza_donat") {
                "${item.count}"
            } else {
                "${item.count}"
            }

            // The count label appears for stacks above 1, and for the three device types even at
            // count 1.
            val needDraw =
                item.count > 1 ||
                    typeItem == "device_mza" ||
                    typeItem == "device_mza_1" ||
                    typeItem == "device_mza_donat"

            if (needDraw) {
                val coll = Label(text, skin).apply {
                    setPosition(2f, 1f)
                    setFontScale(0.8f)
                    color = Color.WHITE
                }
                group.addActor(coll)
            }
            group.addLootLevelBadge(lootLvl, cell)

            // Each cell is padded 2 units on every side, so neighbouring cells sit 4 units apart.
            itemsTable.add(group).size(cell, cell).pad(pad)
            i++
            if (i % cols == 0) itemsTable.row()
        }
        // Empty slots use the neutral frame and have no listener, so clicking them opens nothing.
        while (i < total) {
            val group = Group().apply { setSize(cell, cell) }
            val border = Image(DrawUtils.generateDrawableColor(STALKER_BORDER)).apply {
                setPosition(0f, 0f)
                setSize(cell, cell)
            }
            group.addActor(border)

            val bg = Image(DrawUtils.generateDrawableColor(STALKER_CELL)).apply {
                setPosition(1f, 1f)
                setSize(cell - 2f, cell - 2f)
            }
            group.addActor(bg)
            itemsTable.add(group).size(cell, cell).pad(pad)
            i++
            if (i % cols == 0) itemsTable.row()
        }
        itemsTable.pack()
    }

    /**
     * Reads a JSON array of item codes for the current trader and resolves each through
     * ItemsRepo.getByCode. Cells follow the file's order, ten per row, with no slot limit.
     */
    private fun setUpSellerItemsBlock() {
        traderId ?: return
        val file = Gdx.files.internal("shops/shop${traderId}.json")
        val text = file.readString("UTF-8")

        val data = JSONArray(text)
        val itemsForSale = mutableListOf<Template>()

        for (i in 0 until data.length()) {
            val code = data.getString(i)
            itemsForSale += ItemsRepo.getByCode(code)
        }

        sellerTable.clear()
        val cols = 10
        val cell = MobileUi.dialogGridCellSize()
        val pad = 2f
        // npcType is null when the dialog target is not an Npc; it is passed on to the batch-count
        // and price helpers.
        val traderNpc = gameState.hero?.targetDialogMapObject as? Npc
        val npcType = traderNpc?.npcType

        var i = 0
        for (tpl in itemsForSale) {
            val drawable = ItemsRepo.getImage(tpl.typeItem).drawable
            val group = Group().apply { setSize(cell, cell) }

            val border = Image(DrawUtils.generateDrawableColor(STALKER_BORDER)).apply {
                setPosition(0f, 0f)
                setSize(cell, cell)
            }
            group.addActor(border)

            val bg = Image(DrawUtils.generateDrawableColor(STALKER_CELL)).apply {
                setPosition(1f, 1f)
                setSize(cell - 2f, cell - 2f)
            }
            group.addActor(bg)

            val img = Image(drawable).apply {
                setPosition(0f, 0f)
                setSize(cell, cell)
            }
            group.addActor(img)

            group.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    val hero = gameState.hero ?: return
                    val obj = hero.targetDialogMapObject ?: return
                    // Item types that allow a chosen quantity open a separate stack-purchase
                    // dialog instead of the info dialog.
                    if (ShopTradeMath.isQuantityPurchaseAllowed(tpl.typeItem)) {
                        ShopStackBuyDialog(skin, gameState, hud, tpl, obj.id, npcType, false)
                            .show(stage)
                        return
                    }
                    // The preview is created with id -1 and shows the default batch size, so the
                    // info dialog reflects what one purchase gives.
                    val itemPreview = tpl.createItem(-1).apply {
                        count = ShopTradeMath.defaultBatchCount(tpl.typeItem, tpl.packSize, npcType)
                    }
                    itemInfoDialog.setWindow(
                        true,
                        itemPreview,
                        drawable,
                        TraderPrice.buyPriceRubLine(tpl, gameState.hero, npcType),
                    )
                    itemInfoDialog.show(stage)
                    super.clicked(event, x, y)
                }
            })

            // Only templates with packSize above 1 show a count label, using the same default
            // batch count as the preview.
            val cnt = if (tpl.packSize > 1) {
                ShopTradeMath.defaultBatchCount(tpl.typeItem, tpl.packSize, npcType)
            } else {
                1
            }
            if (tpl.packSize > 1) {
                val coll = Label(cnt.toString(), skin).apply {
                    setPosition(2f, 1f)
                    setFontScale(0.8f)
                    color = Color.WHITE
                }
                group.addActor(coll)
            }
            sellerTable.add(group).size(cell, cell).pad(pad)
            i++

            if (i % cols == 0) sellerTable.row()
        }
        sellerTable.pack()
    }
}
