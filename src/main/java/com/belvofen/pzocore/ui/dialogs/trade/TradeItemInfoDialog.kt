/*
 * Shows a trade item's details in a closable dialog: picture, title, description with durability,
 * weight and loot source, an artifact charge block, a price line and either a buy or a sell
 * button. setWindow must run before the dialog is used, because it sets currentItem, which both
 * button listeners read. Each call rebuilds the text container, the button row and the price line
 * from scratch, then packs the window. The buy and sell callbacks decide whether the dialog
 * closes: returning true hides it.
 */
package com.belvofen.pzocore.ui.dialogs.trade

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.utils.Align
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.utils.ArtifactUtils
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzocore.utils.ItemWeight
import com.belvofen.pzoresources.items.Impl

/**
 *     Дополнительное окно с информацией о предмете
 */
class TradeItemInfoDialog(skin: Skin, onBuyButton: (item: Impl) -> Boolean, onSellButton: (item: Impl) -> Boolean) :
    ClosableDialog("", skin) {
    /**
     * Set only by setWindow; a button click before the first setWindow would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var currentItem: Impl

    private val itemDescription = Label("", skin).apply {
        setWrap(true)
        setAlignment(Align.topLeft)
    }
    private val chargeLabel = Label("", skin).apply {
        setWrap(true)
        setAlignment(Align.topLeft)
    }
    private val textContainer = Table()
    private val priceLineTable = Table().apply {
        defaults().left()
    }
    /**
     * Horizontal scrolling is disabled so the 260-wide description wraps instead of widening,
     * leaving only vertical scrolling with a bar that stays visible.
     */
    private val textScroll = ScrollPane(textContainer, skin).apply {
        setFadeScrollBars(false)
        setOverscroll(false, false)
        setScrollingDisabled(true, false)
    }

    private val imgItem = Image().apply { setSize(90f, 90f) }

    /**
     * A false return from the callback, for example a refused purchase, keeps the dialog open; the
     * base clicked handler still runs either way.
     */
    private val buyButton = TextButton("Купить", skin).apply {
        addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                if (onBuyButton.invoke(currentItem)) {
                    hide()
                }
                super.clicked(event, x, y)
            }
        })
    }
    private val sellButton = TextButton("Продать", skin).apply {
        addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                if (onSellButton.invoke(currentItem)) {
                    hide()
                }
                super.clicked(event, x, y)
            }
        })
    }

    init {
        contentTable.apply {
            pad(10f)
            add(imgItem).size(110f, 110f).padBottom(6f)
            row()
            add(textScroll).minWidth(260f).maxHeight(180f).fillX().top()
            row()
            add(priceLineTable).fillX().left()
        }
    }

    /**
     * Splits the line at the first perk tag found, checking the trader tag, then the Unicode-minus
     * tag, then the ASCII-minus tag, and shows the tag in green. For example, "Цена продажи: 50р.
     * (Торговец +10%)" becomes a plain label "Цена продажи: 50р. " followed by a green "(Торговец
     * +10%)".
     */
    private fun setPriceLine(line: String) {
        priceLineTable.clearChildren()
        val green = PERK_PERCENT_GREEN
        val tag = when {
            line.contains(TAG_TRADER) -> TAG_TRADER
            line.contains(TAG_SKUP) -> TAG_SKUP
            line.contains(TAG_SKUP_ASCII) -> TAG_SKUP_ASCII
            else -> null
        }
        // A line without any known tag is shown as one plain label.
        if (tag == null) {
            priceLineTable.add(Label(line, skin)).left().fillX()
            return
        }
        val idx = line.indexOf(tag)
        if (idx < 0) {
            priceLineTable.add(Label(line, skin)).left().fillX()
            return
        }
        priceLineTable.add(Label(line.substring(0, idx), skin)).left()
        priceLineTable.add(
            Label(tag, skin).apply {
                setColor(green)
            }
        ).left()
    }

    /**
     * isSellerItem true means the item belongs to the trader, so the dialog offers buying at full
     * price. Otherwise it offers selling at half price, and the sell button can be hidden with
     * allowSellButton. A non-null priceOverride replaces the computed price text.
     */
    fun setWindow(
        isSellerItem: Boolean,
        item: Impl,
        drawable: Drawable?,
        priceOverride: String? = null,
        allowSellButton: Boolean = true
    ) {
        currentItem = item
        // Cleared first so repeated calls never stack buy and sell buttons.
        buttonTable.clearChildren()
        // Only plain items with a positive mob level get the level suffix.
        val lootLvlSuffix =
            if (item is Impl.Item && item.lootMobLevel > 0) " [ур.${item.lootMobLevel}]" else ""
        titleLabel.setText("${item.template.name}$lootLvlSuffix")
        titleLabel.pack()
        val base = item.template.description
        val durLine = when (item) {
            is Impl.Weapon -> "\n\nПрочность: ${item.dur}/${item.durMax}"
            is Impl.Armor -> "\n\nПрочность: ${item.dur}/${item.durMax}"
            else -> ""
        }
        val totalWeight = ItemWeight.getWeightKg(item)
        // Guards against dividing by a zero count. With 3.00 kg total and count 4, the line reads
        // "0.75 кг x 4 = 3.00 кг"; a count of 1 or less shows the total only.
        val perUnitWeight = if (item.count > 0) totalWeight / item.count else totalWeight
        val weightLine = if (item.count > 1) {
            val perUnit = "%.2f".format(perUnitWeight)
            val total = "%.2f".format(totalWeight)
            "\nВес: $perUnit кг x ${item.count} = $total кг"
        } else {
            "\nВес: ${"%.2f".format(totalWeight)} кг"
        }
        val chargeLine = ArtifactUtils.formatChargeLine(item)
        val lootLine = if (item is Impl.Item && item.lootMobLevel > 0) {
            "\nИсточник: трофей с моба ур.${item.lootMobLevel}"
        } else {
            ""
        }
        itemDescription.setText("$base$durLine$weightLine$lootLine")
        itemDescription.pack()
        textContainer.clearChildren()
        textContainer.defaults().fillX().align(Align.left)
        textContainer.add(itemDescription).growX().width(260f).top().left().row()
        // The separator and charge label are added only for artifacts whose formatted charge line
        // is not empty.
        if (item is Impl.Artifact && chargeLine.isNotEmpty()) {
            textContainer.add(Image(DrawUtils.generateDrawableColor(Color(0.22f, 0.20f, 0.18f, 1f))))
                .growX().height(2f).padTop(6f).padBottom(6f)
                .row()
            chargeLabel.setText(chargeLine)
            textContainer.add(chargeLabel).growX().width(260f).top().left()
        }
        if (!isSellerItem) {
            if (allowSellButton) {
                buttonTable.add(sellButton)
            }
            setPriceLine(
                priceOverride
                    ?: ("Цена продажи: ${item.template.price / 2 * item.count}р.")
            )
        } else {
            buttonTable.add(buyButton)
            setPriceLine(
                priceOverride
                    ?: ("Цена покупки: ${item.template.price * item.count}р.")
            )
        }
        // The image is resized and the hierarchy invalidated so pack measures the new contents and
        // resizes the window to them.
        imgItem.drawable = drawable
        imgItem.setSize(110f, 110f)
        imgItem.invalidateHierarchy()
        contentTable.invalidateHierarchy()
        pack()
        applyAdaptiveFontScaleTo(textContainer)
        applyAdaptiveFontScaleTo(priceLineTable)
    }

    /**
     * The tags are matched against price-line text, so they must match exactly the text that
     * callers put in priceOverride.
     */
    private companion object {
        /** Метка перка "(Торговец +10%)". */
        const val TAG_TRADER = "(Торговец +10%)"

        /** Метка перка "(Скупщик −15%)". */
        const val TAG_SKUP = "(Скупщик −15%)"

        /** Та же метка с обычным минусом вместо Unicode. */
        const val TAG_SKUP_ASCII = "(Скупщик -15%)"

        val PERK_PERCENT_GREEN = Color(0.52f, 0.92f, 0.48f, 1f)
    }
}
