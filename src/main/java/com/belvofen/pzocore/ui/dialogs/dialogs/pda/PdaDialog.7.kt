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

/**
 * PDA dialog. Its donate grid is built by companion helpers that take the dialog's state as
 * explicit parameters.
 */
class PdaDialog(
    private val gameState: GameState,
    private val hud: Hud,
) : ClosableDialog() {

    @Volatile
    private var donatePurchaseInFlight = false
    
    private companion object {
        private fun buildDonatePageAddDonateItemToTable(
            donateCardH: Float,
            itemsTable: Table,
            title: String,
            iconPath: String,
            price: Int,
            code: String,
            type: String,
            cellW: Float,
            iconW: Float,
            iconH: Float,
            skin: Skin,
            gameState: GameState,
            hud: Hud,
            purchaseInFlight: Boolean,
            setPurchaseInFlight: (Boolean) -> Unit,
            discountPercent: Int? = null
        ) {
            val itemCell = Table(skin).apply {
                top().center()
                defaults().pad(2f).center()

            // Item and equipment icons are looked up by code, and iconPath is ignored for them.
            // Premium and any other type load a new Texture from iconPath for every card.
            val iconImg: Image = when (type) {
                "item" -> {
                    ItemsRepo.getImage(code).apply {
                        setSize(iconW, iconH)
                        setScaling(Scaling.fit)
                    }
                }
                "equipment" -> {
                    ItemsRepo.getImage(code).apply {
                        setSize(iconW, iconH)
                        setScaling(Scaling.fit)
                    }
                }
                "premium" -> {
                    Image(Texture(iconPath)).apply {
                        setScaling(Scaling.fit)
                        setSize(iconW, iconH)
                    }
                }
                else -> {
                    Image(Texture(iconPath)).apply {
                        setScaling(Scaling.fit)
                        setSize(iconW, iconH)
                    }
                }
            }

            // Иконка (по центру колонки товара)
            add(iconImg).width(iconW).height(iconH).center().row()

                // Лёгкая разделительная «черта» между иконкой и названием
                add(
                    Image(DrawUtils.generateDrawableColor(Color(0.22f, 0.20f, 0.18f, 1f)))
                ).growX().height(1f).padTop(2f).padBottom(2f).row()

                // Название
                val titleLabel = Label(title, skin).apply {
                    setColor(Color.WHITE)
                    setFontScale(0.88f)
                    setWrap(true)
                }
                // A wrapped label needs a fixed cell width, otherwise it widens the column. For
                // example, cellW 160 gives a 144 px title width.
                add(titleLabel).width(cellW - 16f).center().row()

                // цена (с иконкой аномалита)
                val priceRow = Table(skin).apply {
                    center()
                    val aIcon = Image(Texture("ui/anomalite.png")).apply { setSize(12f, 12f) }
                    add(aIcon).size(12f, 12f).padRight(2f)
                    val priceLabel = Label(price.toString(), skin).apply { setFontScale(0.90f) }
                    add(priceLabel)
                }
                add(priceRow).center().row()

                if (discountPercent != null && discountPercent > 0) {
                    // Shown with the Unicode minus sign, so 15 displays as "−15%".
                    val label = Label("\u2212$discountPercent%", skin).apply {
                        setFontScale(0.82f)
                        setColor(Color(0.35f, 0.92f, 0.55f, 1f))
                    }
                    add(label).center().padTop(1f).row()
                }
            }

            // Внутренняя «карточка» с фоном
            val card = Table(skin).apply {
                this.top().center()
                setBackground(DrawUtils.generateDrawableColor(Color(0.08f, 0.07f, 0.06f, 0.90f)))
                pad(4f)
                add(itemCell)
            }

            // Внешняя «рамка» (1px бордер), держим фиксированный размер cellW×donateCardH
            val windowBorder = Table(skin).apply {
                top().center()
                setBackground(DrawUtils.generateDrawableColor(Color(0.25f, 0.22f, 0.20f, 1f)))
                pad(1f)
                // Card and border cell share the same fixed size, so every grid cell stays uniform
                // regardless of title length or discount row.
                add(card).size(cellW, donateCardH)

                // Клик открывает подтверждение покупки
                addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent?, x: Float, y: Float) {
                        val confirmText =
                            when (type) {
                                "equipment" -> {
                                    val tpl = ItemsRepo.getByCode(code)
                                    // Only armor templates list protection values. Any other or
                                    // missing template gets the plain question.
                                    if (tpl is Template.Armor) {
                                        title +
                                            "\n• Физическая защита: ${tpl.fizarmor}" +
                                            "\n• Электрозащита: ${tpl.ellarmor}" +
                                            "\n• Пулестойкость: ${tpl.pullarmor}" +
                                            "\n\n—————————\n" +
                                            "Действительно купить за $price аномалитов?"
                                    } else {
                                        "Купить \"$title\" за $price аномалитов?"
                                    }
                                }
                                "premium" -> {
                                    // Codes other than the three known ones give an empty duration
                                    // in the text.
                                    val durationStr =
                                        when (code) {
                                            "premium_7d" -> "7 дней"
                                            "premium_14d" -> "14 дней"
                                            "premium_30d" -> "30 дней"
                                            else -> ""
                                        }
                                    "Премиум на $durationStr:\n" +
                                        "• Меньше потери предметов при смерти\n" +
                                        "• Двойной опыт\n" +
                                        "• +4 слота в рюкзаке\n" +
                                        "• Иконка премиума у ника\n" +
                                        "• Кулдаун возрождения 5 сек" +
                                        "\n\n—————————\n" +
                                        "Действительно купить за $price аномалитов?"
                                }
                                else -> "Купить \"$title\" за $price аномалитов?"
                            }
                        
                        val confirmDialog = ConfirmDialog(
                            "Покупка",
                            confirmText,
                            skin
                        )

                        // The in-flight flag is passed as the value read when the grid was last
                        // built. The lambda is what writes back to the dialog's field.
                        confirmDialog.setOnResult(DonatePurchaseResultHandler(purchaseInFlight, hud, gameState, price, setPurchaseInFlight, type, code))
                        confirmDialog.show(hud.stage)

                        // Keeps ClickListener's own click handling after the dialog is shown.
                        super.clicked(event, x, y)
                    }
                })
            }
            // Adds only the cell. Row breaks are handled by the caller.
            itemsTable.add(windowBorder).size(cellW, donateCardH).top().center()
        }

        @Suppress("KotlinConstantConditions")
        private fun buildDonatePageRebuildDonateItems(
            itemsTable: Table,
            sections: List<Pair<String, List<Triple<String, String, Triple<Int, String, String>>>>>,
            currentDonateSectionIdx: Ref.IntRef,
            skin: Skin,
            donateCellW: Float,
            donateIconW: Float,
            donateIconH: Float,
            dialog: PdaDialog,
            donateCardH: Float,
        ) {
            // Cleared first so switching sections replaces the grid instead of appending to it.
            itemsTable.clear()
            // An out-of-range section index falls back to an empty list, so the placeholder
            // message is shown instead of throwing.
            val sectionItems = sections.getOrNull(currentDonateSectionIdx.element)?.second ?: emptyList()

            if (sectionItems.isEmpty()) {
                val label = Label("В этом разделе пока нет товаров.", skin).apply {
                    setColor(Color.LIGHT_GRAY)
                }
                itemsTable.add(label).row()
                return
            }

            // Рисуем сеткой по 2 в ряд; каждая ячейка — карточка с рамкой
            var col = 0
            // Each entry is (title, iconPath, (price, code, type)).
            for ((title, iconPath, rest) in sectionItems) {
                val (price, code, type) = rest
                // The result becomes discountPercent. Null or non-positive values add no discount
                // line.
                val disc = buildDonatePagePremiumDiscountPercent(code)
                buildDonatePageAddDonateItemToTable(
                    donateCardH,
                    itemsTable,
                    title,
                    iconPath,
                    price,
                    code,
                    type,
                    donateCellW,
                    donateIconW,
                    donateIconH,
                    skin,
                    dialog.gameState,
                    dialog.hud,
                    dialog.donatePurchaseInFlight,
                    { dialog.donatePurchaseInFlight = it },
                    disc
                )

                // Two cards per row. After the second card the row is closed and the counter
                // resets. An odd count leaves one card alone in the last row.
                col++
                if (col == 2) { // ← фиксированно 2 столбца
                    itemsTable.row()
                    col = 0
                }
            }
        }
    }

    /**
     * Chat page of the PDA, with a peer list and a conversation view, each in its own scroll pane.
     */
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
        private val peerScroll: ScrollPane = ScrollPane(peerTable, skin)
        private val convScroll: ScrollPane = ScrollPane(convTable, skin)
        private var selectedPeer: String? = null
        private var uiTick = 0
        private var lastRebuildKey = 0L
        /**
         * With no pattern given, SimpleDateFormat uses the default format of the default locale.
         */
        private val mailDateFmt: SimpleDateFormat = SimpleDateFormat()
    }
}
