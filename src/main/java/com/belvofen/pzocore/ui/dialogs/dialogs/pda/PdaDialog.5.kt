package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.JsonValue
import com.belvofen.pzocore.entities.Hero
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.utils.DrawUtils
import kotlin.jvm.internal.Ref

class PdaDialog(
    private val gameState: GameState
) : ClosableDialog() {

    /**
     * Kept as a field so the purchase callback can refresh the balance text after the dialog
     * closes. It holds the label from the latest buildDonatePage call.
     */
    private var donateBalanceLabel: Label? = null

    // =========================
    // HELP (help.json)
    // =========================

    private fun buildHelpPage(skin: Skin): Actor {
        val root = Table(skin).apply { top().left(); pad(8f) }

        val dataRoot: JsonValue? = loadHelpData()
        val helpSections = dataRoot?.get("sections")

        // Falls back to a notice when loadHelpData returns null, or when "sections" is missing,
        // not an array or empty. The navigation code below relies on at least one section
        // existing.
        if (helpSections == null || !helpSections.isArray || helpSections.size == 0) {
            val warn = Label("Справка пока не настроена.\nФайл: assets/help/help.json", skin).apply {
                setWrap(true)
                color = Color.LIGHT_GRAY
            }
            // 621 equals the full help layout width: a 200 menu, 10 padding and a 411 content
            // column.
            root.add(warn).width(621f).top().left()
            return root
        }

        val leftList = Table(skin).apply { top().left() }
        val leftScroll = ScrollPane(leftList, skin).apply {
            setFadeScrollBars(false)
            setScrollingDisabled(true, false)
        }

        val sectionTitle = Label("", skin).apply {
            color = Color.WHITE
            setAlignment(Align.left)
        }
        // Title and section header are the same Label instance, so setting either one changes the
        // single title shown above the page text.
        val pageTitle = sectionTitle

        val pageText = Label("", skin).apply {
            setWrap(true)
            color = Color.LIGHT_GRAY
            setAlignment(Align.topLeft)
        }

        val imagesBox = Table(skin).apply { top().left() }

        val contentRight = Table(skin).apply {
            top().left()
            defaults().left().pad(6f)
            add(pageTitle).left().row()
            // 411 matches rightScroll's width. With horizontal scrolling off, the text has to wrap
            // inside the visible column.
            add(pageText).width(411f).left().row()
            add(imagesBox).left().row()
        }
        val rightScroll = ScrollPane(contentRight, skin).apply {
            setFadeScrollBars(false)
            setScrollingDisabled(true, false)
        }

        // ✅ нижняя строка кнопок
        val btnRow = Table(skin).apply { left().top() }
        val btnPrev = TextButton("<<", skin)
        val btnNext = TextButton(">>", skin)
        val lblPage = Label("", skin).apply { color = Color.LIGHT_GRAY }

        btnRow.add(btnPrev).width(70f).height(34f).padRight(6f)
        btnRow.add(btnNext).width(70f).height(34f).padRight(10f)
        btnRow.add(lblPage).left()

        // The menu stays 200 wide with 10 padding before the content column (200 + 10 + 411 =
        // 621).
        root.add(leftScroll).width(200f).height(513f).top().left().padRight(10f)

        root.add(
            Table(skin).apply {
                top().left()
                add(rightScroll).width(411f).height(463f).left().row()
                add(btnRow).left().padTop(4f)
            }
        ).top().left()

        // =========================
        // sectionIndex + pageIndex
        // =========================

        val currentSectionIdx = Ref.IntRef()   // выбранный раздел
        // IntRef gives the listeners, rebuildLeftMenu and render one shared mutable value. Both
        // indices start at 0, so the first section and its first page show on open.
        val currentPageIdx = Ref.IntRef()      // стрелки вперед/назад

        btnPrev.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                // Keeps the page index from going below 0.
                if (currentPageIdx.element > 0) {
                    currentPageIdx.element--

                    render(
                        helpSections,
                        currentSectionIdx, pageTitle, pageText, imagesBox, lblPage, btnPrev, btnNext,
                        currentPageIdx, rightScroll, contentRight
                    )
                }
            }
        })

        btnNext.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                val sectionSize = helpSections.size
                if (currentSectionIdx.element < sectionSize - 1) {
                    currentPageIdx.element++

                    render(
                        helpSections,
                        currentSectionIdx, pageTitle, pageText, imagesBox, lblPage, btnPrev, btnNext,
                        currentPageIdx, rightScroll, contentRight
                    )
                }
            }
        })

        // 1) строим меню
        rebuildLeftMenu(leftList, helpSections, skin, currentSectionIdx, currentPageIdx, pageTitle, pageText, imagesBox, lblPage, btnPrev, btnNext,
            rightScroll, contentRight)

        // 2) рендер
        render(
            helpSections,
            currentSectionIdx, pageTitle, pageText, imagesBox, lblPage, btnPrev, btnNext,
            currentPageIdx, rightScroll, contentRight
        )

        return root

    }

    // =========================
    // SETTINGS
    // =========================

    private fun buildSettingsPage(skin: Skin): Actor {
        val settingsContent = Table(skin).apply {
            top().left()
            defaults().pad(10f).left().growX()
            add(Label("Настройки (заготовка)", skin).apply { color = Color.WHITE }).row()
            add(Label("Позже добавим реальные настройки клиента.", skin).apply {
                setWrap(true)
                color = Color.LIGHT_GRAY
            }).width(621f).row()
        }
        return ScrollPane(settingsContent, skin).apply { setFadeScrollBars(false); setScrollingDisabled(true, false) }
    }

    // =========================
    // DONATE
    // =========================

    private fun buildDonatePage(skin: Skin): Actor {
        val root = Table(skin).apply {
            top().left()
            defaults().pad(8f).left().growX()
            // Alpha 0.97 leaves the page almost opaque, with a faint show-through.
            background = DrawUtils.generateDrawableColor(Color(0.10f, 0.09f, 0.08f, 0.97f))
            pad(12f)
        }

        val hero: Hero? = gameState.hero

        root.add(
            Table(skin).apply {
                left().top()
                defaults().pad(4f).left()

                val icon = Image(Texture("ui/anomalite.png")).apply { setSize(18f, 18f) }
                add(icon).size(18f, 18f).padRight(6f)

                // Shows 0 when there is no hero yet.
                val bal = hero?.donatMoney ?: 0
                val balanceLabel = Label("Аномалиты: $bal", skin).apply { color = Color(0.9f, 0.95f, 1f, 1f) }
                donateBalanceLabel = balanceLabel
                add(balanceLabel).left().expandX()

                val buyBtn = TextButton("Купить аномалиты", skin)
                add(buyBtn).right().padLeft(12f)

                buyBtn.addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent?, x: Float, y: Float) {

                        // Reads gameState.hero again instead of the captured hero, so the label
                        // shows the balance as it is after the purchase.
                        BuyAnomalitesDialog {
                            donateBalanceLabel?.setText("Аномалиты: ${gameState.hero?.donatMoney ?: 0}")
                        }.show(skin)
                    }
                })
            }
        ).growX().row()

        val sep1 = Image(DrawUtils.generateDrawableColor(Color(0.22f, 0.20f, 0.18f, 1f)))
        root.add(sep1).growX().height(2f).padTop(6f).padBottom(6f).row()

        // Each entry is (shown title, icon path, (Int, key, type)). Type strings such as "pda_bg",
        // "item", "premium" and "equipment" group the entries. Titles are what the menu shows, and
        // keys are passed on to rebuildDonateItems.
        val donateSections: List<Pair<String, List<Triple<String, String, Triple<Int, String, String>>>>> = listOf(
            "Устройства" to listOf(
                Triple("Фон ПДА: Forest", "menu/pda_forest.png", Triple(500, "pda_forest", "pda_bg")),
                Triple("Фон ПДА: Blood", "menu/pda_blood.png", Triple(500, "pda_blood", "pda_bg")),
                Triple("Фон ПДА: City", "menu/pda_city.png", Triple(500, "pda_city", "pda_bg")),
                Triple("Фон МЗА: Forest", "mza/mza_bg_forest.png", Triple(500, "mza_forest", "mza_bg")),
                Triple("Фон МЗА: Blood", "mza/mza_bg_blood.png", Triple(500, "mza_blood", "mza_bg")),
                Triple("Фон МЗА: City", "mza/mza_bg_city.png", Triple(500, "mza_city", "mza_bg")),
                Triple("Радиометр (донат)", "device_radiomiter.png", Triple(500, "device_radiomiter", "item")),
                Triple("Улучшенный МЗА", "device_mza_donat.png", Triple(3500, "device_mza_donat", "item"))
            ),
            "Оружие" to listOf(
                Triple("М4А1 City", "weapon_avtomat_2_city.png", Triple(1000, "weapon_avtomat_2_city", "item")),
                Triple("М4А1 Forest", "weapon_avtomat_2_forest.png", Triple(1000, "weapon_avtomat_2_forest", "item")),
                Triple("Фн-2000 City", "weapon_avtomat_3_city.png", Triple(3000, "weapon_avtomat_3_city", "item")),
                Triple("Фн-2000 Forest", "weapon_avtomat_3_forest.png", Triple(3000, "weapon_avtomat_3_forest", "item")),
                Triple("АК-107 City", "weapon_ak107_city.png", Triple(4500, "weapon_ak107_city", "item")),
                Triple("АК-107 Forest", "weapon_ak107_forest.png", Triple(4500, "weapon_ak107_forest", "item"))
            ),
            "Премиум" to listOf(
                Triple("Премиум 7 дней", "buffs/buffpremium.png", Triple(250, "premium_7d", "premium")),
                Triple("Премиум 14 дней", "buffs/buffpremium.png", Triple(500, "premium_14d", "premium")),
                Triple("Премиум 30 дней", "buffs/buffpremium.png", Triple(900, "premium_30d", "premium"))
            ),
            "Экипировка" to listOf(
                Triple("Мед. комбинезон", "armor_jacket_6.png", Triple(3000, "armor_jacket_seva_medicine", "equipment")),
                Triple("Костюм Синдикат", "armor_jacket_r.png", Triple(6000, "armor_jacket_r", "equipment"))
            )
        )

        // Starts at 0, so the first section is selected and checked when the page is built.
        val currentDonateSectionIdx = Ref.IntRef()

        val itemsTable = Table(skin).apply {
            top().center()
            defaults().pad(10f).center()
        }

        // Card layout sizes shared by every rebuildDonateItems call, so cards keep the same size
        // across sections.
        val donateCellW = 155f
        val donateIconW = 88f
        val donateIconH = 66f
        val donateCardH = 184f

        val donateLeftMenu = Table(skin).apply {
            top().left()
            defaults().pad(4f).left().growX()
        }

        donateSections.forEachIndexed { secIndex, (secTitle, _) ->
            val btn = TextButton(secTitle, skin).apply {
                // Sets the initial highlight. Only the button whose index equals the current
                // section starts checked.
                isChecked = (secIndex == currentDonateSectionIdx.element)
                addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent?, x: Float, y: Float) {
                        // Clicking sets the index first, because both the highlight loop and
                        // rebuildDonateItems read it.
                        currentDonateSectionIdx.element = secIndex
                        // обновляем highlight
                        donateLeftMenu.children.forEachIndexed { i, cell ->
                            (cell as? TextButton)?.isChecked = (i == currentDonateSectionIdx.element)
                        }
                        rebuildDonateItems(
                            itemsTable,
                            donateSections,
                            currentDonateSectionIdx,
                            skin,
                            donateCellW, donateIconW, donateIconH,
                            donateCardH
                        )
                    }
                })
            }

            // Buttons are the only children and are added in section order, so a child's index
            // equals its section index. The highlight loop depends on this.
            donateLeftMenu.add(btn).height(38f).left().row()
        }

        // init
        rebuildDonateItems(
            itemsTable,
            donateSections,
            currentDonateSectionIdx,
            skin,
            donateCellW, donateIconW, donateIconH,
            donateCardH
        )

        val donateSeparator = Image(DrawUtils.generateDrawableColor(Color(0.28f, 0.26f, 0.24f, 1f)))

        val donateContentWrapper = Table(skin).apply {
            top().left()

            add(donateLeftMenu).width(150f).top().padRight(0f)
            // growY stretches the separator to the height of the taller column beside it.
            add(donateSeparator).width(2f).growY().padLeft(12f).padRight(16f)
            // Items stay centered in the space left after the 150 menu and the separator.
            add(itemsTable).expand().center().top()
        }

        val scroll = ScrollPane(donateContentWrapper, skin).apply {
            // Scrollbars stay visible. Only vertical scrolling is allowed, so wide content is
            // clipped, not scrolled sideways.
            setFadeScrollBars(false)
            setScrollingDisabled(true, false)
        }
        root.add(scroll).grow().row()

        return root
    }
}
