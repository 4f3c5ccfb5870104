/*
 * Lists the items a trader sells for reputation and lets the hero buy them. refresh loads the item
 * codes for traderId from a JSON file, resolves each code to a template and lays the items out as
 * a ten-column grid of cells. It runs on every show, and again after a successful purchase.
 * Clicking a cell opens either a quantity dialog or itemInfoDialog, whose buy callback sends the
 * purchase for the hero's current dialog target and reports the server's answer through the HUD.
 * The reputation label is rewritten every frame.
 */
package com.belvofen.pzocore.ui.dialogs.trade

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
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
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.utils.Align
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.mapobjects.units.Npc
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.ui.hud.Hud
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzocore.utils.MobileUi
import com.belvofen.pzocore.utils.TraderPrice
import com.belvofen.pzoprotocol.items.BuyRepaItemResponseBin
import com.belvofen.pzoresources.items.Template
import com.belvofen.pzoresources.shop.ShopTradeMath
import org.json.JSONArray

class RepaTradeDialog(skin: Skin, internal val gameState: GameState, internal val hud: Hud) :
    ClosableDialog("Магазин репутации", skin) {

    /**
     * These colours fill the grid background and the individual item cells.
     */
    private val STALKER_BG = Color(0.17f, 0.15f, 0.13f, 0.98f)
    private val STALKER_CELL = Color(0.11f, 0.09f, 0.08f, 0.98f)

    private val itemsTable = Table().apply {
        top()
        pad(0f, 1f, 1f, 0f)
        background = DrawUtils.generateDrawableColor(STALKER_BG)
    }
    /**
     * Scrolls vertically only, with bars always visible and no overscroll bounce.
     */
    private val itemsScroll = ScrollPane(itemsTable, skin).apply {
        setScrollingDisabled(true, false)
        setFadeScrollBars(false)
        setOverscroll(false, false)
        setClamp(true)
    }

    private val repaTitle = Label("", skin).apply {
        setAlignment(Align.left)
    }

    /**
     * Selects which shop file refresh loads; while it is null, refresh returns without touching
     * the grid.
     */
    var traderId: Int? = null
    /**
     * Holds the time of the last accepted buy click; because it starts at 0, the first click
     * always passes the throttle.
     */
    private var lastRepaBuyAtMs: Long = 0L

    /**
     * The first callback is the buy action. It returns false when the hero has no dialog target or
     * the click falls inside the throttle window, and true once the request is sent. The second
     * callback always returns false.
     */
    internal val itemInfoDialog: TradeItemInfoDialog = TradeItemInfoDialog(
        skin,
        { item ->
            val hero = gameState.hero
            val traderObject = hero?.targetDialogMapObject ?: return@TradeItemInfoDialog false
            val now = System.currentTimeMillis()
            // Ignore repeated buy clicks within 450 ms
            if (now - lastRepaBuyAtMs < 450L) return@TradeItemInfoDialog false
            // Only accepted clicks move the timestamp, so after an accepted click at 1000 ms, one
            // at 1300 ms is dropped (300 < 450) and one at 1500 ms passes.
            lastRepaBuyAtMs = now
            hero.buyRepaItem(traderObject.id, item.template.typeItem, 0) { res ->
                if (res !is BuyRepaItemResponseBin) return@buyRepaItem
                // Responses of any other type were dropped above; SUCCESS rebuilds the grid, and
                // codes not listed here are ignored.
                when (res) {
                    BuyRepaItemResponseBin.NO_REPA -> hud.showMessage("Недостаточно репутации")
                    BuyRepaItemResponseBin.NO_SPACE -> hud.showMessage("Нет места")
                    BuyRepaItemResponseBin.INVALID -> hud.showMessage("Покупка отклонена")
                    BuyRepaItemResponseBin.SUCCESS -> refresh()
                    else -> Unit
                }
            }
            true
        },
        { _ -> false }
    )

    init {
        contentTable.clearChildren()
        buttonTable.clearChildren()
        contentTable.top().left()
        val phone = MobileUi.isPhoneLayout(Gdx.graphics.width, Gdx.graphics.height)
        // Phone layouts get a narrower minimum width.
        getCell(contentTable).minWidth(if (phone) 400f else 480f)

        contentTable.add(repaTitle).pad(4f).left().row()
        // On phones the minimum width is derived from ten grid cells plus 24; if
        // dialogGridCellSize returned 40, it would be 424.
        contentTable.add(itemsScroll).minWidth(if (phone) 10f * MobileUi.dialogGridCellSize() + 24f else 460f)
            .minHeight(if (phone) 260f else 280f).expand().fill().pad(4f).row()

        // The dialog is non-modal and fixed in place.
        isModal = false
        isMovable = false
    }

    /**
     * refresh runs after super.show, so each opening reloads the shop file for the current
     * traderId.
     */
    override fun show(stage: Stage?): Dialog? {
        val d = super.show(stage)
        refresh()
        return d
    }

    /**
     * Runs every frame and shows 0 while there is no hero.
     */
    override fun act(delta: Float) {
        super.act(delta)
        val hero = gameState.hero
        repaTitle.setText("Репутация: ${hero?.repaBar ?: 0}")
    }

    /**
     * The file is read as a JSON array of item codes, so a missing file or malformed JSON throws
     * before the old cells are cleared.
     */
    internal fun refresh() {
        val id = traderId ?: return
        val file = Gdx.files.internal("shops/repaShop$id.json")
        val data = JSONArray(file.readString("UTF-8"))
        val items = ArrayList<Template>()
        for (i in 0 until data.length()) {
            items.add(ItemsRepo.getByCode(data.getString(i)))
        }
        itemsTable.clearChildren()
        val cols = 10
        val cell = MobileUi.dialogGridCellSize()
        val pad = 2f
        val hero = gameState.hero
        // The batch count and price line depend on the trader's npcType; if the hero's dialog
        // target isn't an Npc, traderType is null.
        val trader = hero?.targetDialogMapObject as? Npc
        val traderType: String? = trader?.npcType
        var i = 0
        for (tpl in items) {
            val imgPart: Image = ItemsRepo.getImage(tpl.typeItem)
            val imgDrawable: Drawable = imgPart.drawable
            val cellGroup = Group()
            cellGroup.setSize(cell, cell)
            // Each cell is a Group of stacked actors, all sized to one grid cell: the background,
            // the icon and, for packs, a count label.
            val bg = Image(DrawUtils.generateDrawableColor(STALKER_CELL)).apply {
                setPosition(0f, 0f)
                setSize(cell, cell)
            }
            cellGroup.addActor(bg)
            val ic = Image(imgDrawable).apply {
                setPosition(0f, 0f)
                setSize(cell, cell)
            }
            cellGroup.addActor(ic)
            cellGroup.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent, x: Float, y: Float) {
                    // The hero and the target are read again at click time; if either is missing,
                    // the click does nothing.
                    val hero = gameState.hero ?: return
                    val traderObj = hero.targetDialogMapObject ?: return
                    // Items that allow choosing a quantity open a separate buy dialog; the others
                    // show itemInfoDialog with a sample item whose count is the default batch.
                    if (ShopTradeMath.isQuantityPurchaseAllowed(tpl.typeItem)) {
                        ShopStackBuyDialog(skin, gameState, hud, tpl, traderObj.id, traderType, true)
                            .show(stage)
                    } else {
                        val sample = tpl.createItem(-1).apply {
                            count = ShopTradeMath.defaultBatchCount(tpl.typeItem, tpl.packSize, traderType)
                        }
                        itemInfoDialog.setWindow(
                            true,
                            sample,
                            imgDrawable,
                            TraderPrice.buyPriceRepaLine(tpl, gameState.hero, traderType)
                        )
                        itemInfoDialog.show(this@RepaTradeDialog.stage)
                        super.clicked(event, x, y)
                    }
                }
            })
            // Packs show their default batch count in the cell's corner; single items get no
            // label.
            val cnt = if (tpl.packSize > 1) {
                ShopTradeMath.defaultBatchCount(tpl.typeItem, tpl.packSize, traderType)
            } else {
                1
            }
            if (tpl.packSize > 1) {
                val camt = Label(cnt.toString(), skin).apply {
                    setPosition(2f, 1f)
                    setFontScale(0.55f)
                    setColor(Color.WHITE)
                }
                cellGroup.addActor(camt)
            }
            itemsTable.add(cellGroup).size(cell, cell).pad(pad)
            // A row break follows every tenth cell, so 23 items give rows of 10, 10 and 3.
            i++
            if (i % cols == 0) itemsTable.row()
        }
        // pack sizes the table to its new cells, so the scroll pane sees the new height.
        itemsTable.pack()
    }
}
