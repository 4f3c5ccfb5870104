/*
 * Builds a modal dialog for buying a stack of one item template from a trader, paid in money or,
 * when isRepa is set, in reputation. The quantity starts from ShopTradeMath, moves by six step
 * buttons and is clamped to 1..maxQty on each step click. Every change rewrites the quantity and
 * total labels and enables only the steps that stay in range. The buy button sends a request
 * through the hero and blocks further requests through requestInFlight until the callback runs,
 * which shows a message for known failure codes and closes the dialog for any other code of the
 * expected response type.
 */
package com.belvofen.pzocore.ui.dialogs.trade

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.ui.hud.Hud
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzocore.utils.TraderPrice
import com.belvofen.pzoprotocol.items.BuyItemResponseBin
import com.belvofen.pzoprotocol.items.BuyRepaItemResponseBin
import com.belvofen.pzoresources.items.Template
import com.belvofen.pzoresources.shop.ShopTradeMath

class ShopStackBuyDialog(
    skin: Skin,
    private val gameState: GameState,
    private val hud: Hud,
    private val tpl: Template,
    private val traderMapObjectId: Int,
    private val traderNpcType: String?,
    private val isRepa: Boolean,
) : ClosableDialog("Покупка", skin) {

    /**
     * Current picker quantity, shared by the labels, the step buttons and the buy request.
     */
    private var qty = ShopTradeMath.defaultBatchCount(tpl.typeItem, tpl.packSize, traderNpcType)
    /**
     * True from a sent buy request until its callback runs; while set, every step button is
     * disabled and buy clicks return early.
     */
    private var requestInFlight = false
    /**
     * Time of the last accepted buy click in epoch milliseconds; starting at 0 lets the first
     * click pass the 450 ms check.
     */
    private var lastBuyAtMs = 0L

    private val qtyLabel = Label("", skin).apply {
        setFontScale(1.25f)
        color = Color.WHITE
    }
    private val sumLabel = Label("", skin).apply {
        setFontScale(0.92f)
        color = Color(0.85f, 0.82f, 0.7f, 1f)
    }

    /**
     * Upper bound of the picker range; the clamping in the step handlers and the enabling in
     * refreshButtons both use it.
     */
    private val maxQty = ShopTradeMath.maxQuantityForPicker(tpl.typeItem, tpl.packSize)

    init {
        isModal = true
        isMovable = false
        // Empties the content table so the rows added below are its only content.
        contentTable.clear()

        // Fills the labels before layout so they are never shown blank.
        refreshLabels()

        val minusRow = Table()
        val plusRow = Table()
        // Each step gets a minus and a plus button, stored in pairs with the step so the handlers
        // and refreshButtons know how far each button moves.
        val steps = intArrayOf(1, 10, 100)
        val minusBtns = ArrayList<Pair<Int, TextButton>>()
        val plusBtns = ArrayList<Pair<Int, TextButton>>()
        for (step in steps) {
            val mb = TextButton("-$step", skin)
            mb.label.setFontScale(0.82f)
            minusBtns.add(step to mb)
            minusRow.add(mb).size(78f, 34f).pad(3f)

            val pb = TextButton("+$step", skin)
            pb.label.setFontScale(0.82f)
            plusBtns.add(step to pb)
            plusRow.add(pb).size(78f, 34f).pad(3f)
        }

        contentTable.add(Label(tpl.name, skin)).padBottom(6f).row()
        contentTable.add(minusRow).padBottom(4f).row()
        contentTable.add(qtyLabel).padBottom(4f).row()
        contentTable.add(plusRow).padBottom(6f).row()
        contentTable.add(sumLabel).padBottom(10f).row()
        val divider = Image(
            DrawUtils.generateDrawableColor(
                Color(0.32f, 0.32f, 0.29f, 1f),
            ),
        ).apply { height = 2f }
        contentTable.add(divider).growX().padBottom(8f).row()

        fun setBtn(btn: TextButton, enabled: Boolean) {
            btn.isDisabled = !enabled
            btn.color = if (enabled) Color.WHITE else Color(0.45f, 0.45f, 0.45f, 1f)
        }
        fun refreshButtons(
            minusBtns: List<Pair<Int, TextButton>>,
            plusBtns: List<Pair<Int, TextButton>>,
        ) {
            val busy = requestInFlight
            val q = qty
            // A step stays enabled only if its result stays in range: with qty 5, -1 gives 4 and
            // is enabled while -10 and -100 are disabled; with maxQty 50 and qty 45, +1 is enabled
            // and +10 is not.
            minusBtns.forEach { (step, btn) -> setBtn(btn, !busy && (q - step) >= 1) }
            plusBtns.forEach { (step, btn) -> setBtn(btn, !busy && (q + step) <= maxQty) }
        }

        minusBtns.forEach { (step, btn) ->
            btn.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    // coerceIn clamps again, so a click on a button with a stale state still
                    // cannot leave 1..maxQty; the labels and then the buttons are refreshed for
                    // the new value.
                    qty = (qty - step).coerceIn(1, maxQty)
                    refreshLabels()
                    refreshButtons(minusBtns, plusBtns)
                }
            })
        }
        plusBtns.forEach { (step, btn) ->
            btn.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    qty = (qty + step).coerceIn(1, maxQty)
                    refreshLabels()
                    refreshButtons(minusBtns, plusBtns)
                }
            })
        }

        val buy = TextButton("Купить", skin)
        val cancel = TextButton("Отмена", skin)
        val row = Table()
        row.add(buy).size(120f, 36f)
        row.add(cancel).size(120f, 36f).padLeft(10f)
        contentTable.add(row)

        cancel.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                hide()
            }
        })
        buy.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                // Without a hero the click does nothing and leaves both guards untouched.
                val hero = gameState.hero ?: return
                val now = System.currentTimeMillis()
                // Ignore rapid repeated taps and clicks while a purchase is pending
                if (now - lastBuyAtMs < 450) return
                if (requestInFlight) return
                // The stamp and flag are set only after both guards pass: a click at 1000 ms is
                // accepted, one at 1300 ms is dropped by the timer, and one at 1500 ms is dropped
                // by requestInFlight if no reply has come yet.
                lastBuyAtMs = now
                requestInFlight = true
                // Disables all step buttons during the request so the quantity cannot change under
                // it.
                refreshButtons(minusBtns, plusBtns)
                // The amount sent is qty after ShopTradeMath.clampRequestedQuantity, not qty
                // itself.
                val qBuy = ShopTradeMath.clampRequestedQuantity(tpl.typeItem, tpl.packSize, qty)
                if (isRepa) {
                    hero.buyRepaItem(traderMapObjectId, tpl.typeItem, qBuy) { raw ->
                        requestInFlight = false
                        // The flag is cleared and the buttons are restored before the reply is
                        // checked, so any outcome unlocks the dialog.
                        refreshButtons(minusBtns, plusBtns)
                        // A reply of another type leaves the dialog open and shows no message.
                        if (raw is BuyRepaItemResponseBin) {
                            // The three failure codes show a message and keep the dialog open for
                            // another try; any other code closes it.
                            when (raw) {
                                BuyRepaItemResponseBin.NO_REPA -> hud.showMessage("Недостаточно репутации")
                                BuyRepaItemResponseBin.NO_SPACE -> hud.showMessage("Нет места")
                                BuyRepaItemResponseBin.INVALID -> hud.showMessage("Покупка отклонена")
                                else -> hide()
                            }
                        }
                    }
                } else {
                    hero.buyItem(traderMapObjectId, tpl.typeItem, qBuy) { raw ->
                        requestInFlight = false
                        refreshButtons(minusBtns, plusBtns)
                        // Same handling as the reputation path, with a money shortage in place of
                        // a reputation shortage.
                        if (raw is BuyItemResponseBin) {
                            when (raw) {
                                BuyItemResponseBin.NO_MONEY -> hud.showMessage("Недостаточно денег")
                                BuyItemResponseBin.NO_SPACE -> hud.showMessage("Нет места")
                                BuyItemResponseBin.INVALID -> hud.showMessage("Покупка отклонена")
                                else -> hide()
                            }
                        }
                    }
                }
            }
        })

        // Sets the initial enabled states for the starting quantity; with qty 1, for example,
        // every minus step is disabled.
        refreshButtons(minusBtns, plusBtns)
    }

    /**
     * Rewrites both labels from qty; the total comes from TraderPrice for the current hero, which
     * may be null here, and the currency suffix follows isRepa, so this is rerun after every
     * quantity change.
     */
    private fun refreshLabels() {
        qtyLabel.setText("Количество: $qty шт.")
        val hero = gameState.hero
        val total = TraderPrice.totalForQuantity(tpl, hero, qty)
        val cur = if (isRepa) "реп." else "р."
        sumLabel.setText("Итого: $total $cur")
    }
}
