package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.Scaling
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.repos.SkillsRepo
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.utils.DrawUtils
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

class PdaDialog(
    private val gameState: GameState
) : ClosableDialog() {

    /**
     * Rebuilds the skill grid and the experience labels for one branch. A null hero counts as zero
     * experience and learns nothing.
     */
    private fun buildSkillsPageRebuild(
        currentSkillsBranch: Ref.ObjectRef<SkillsRepo.Branch>,
        contentTable: Table,
        pdaDialog: PdaDialog,
        expPrefixLabel: Label,
        expFreeLabel: Label,
        skin: Skin,
        perksPerRow: Int,
        cellSize: Float,
        iconSize: Float,
        branch: SkillsRepo.Branch
    ) {
        // Store the branch first so that later rebuilds, like the one after learning or refunding
        // a skill, know which tab is shown.
        currentSkillsBranch.element = branch
        contentTable.clearChildren()

        val h = pdaDialog.gameState.hero
        val (exp, spent) = when (branch) {
            // Each branch has its own earned and spent experience. A missing hero gives 0 for
            // both.
            SkillsRepo.Branch.COMBAT   -> Pair(h?.combatExp ?: 0, h?.combatExpSpent ?: 0)
            SkillsRepo.Branch.SURVIVAL -> Pair(h?.survivalExp ?: 0, h?.survivalExpSpent ?: 0)
            SkillsRepo.Branch.SUPPORT  -> Pair(h?.supportExp ?: 0, h?.supportExpSpent ?: 0)
        }
        // If more was spent than earned, this shows 0 free instead of a negative number. For
        // example, exp 50 and spent 70 give 0.
        val free = (exp - spent).coerceAtLeast(0)

        val branchName = when (branch) {
            SkillsRepo.Branch.COMBAT -> "Бой"
            SkillsRepo.Branch.SURVIVAL -> "Выживание"
            SkillsRepo.Branch.SUPPORT -> "Поддержка"
        }
        // This label opens the bracket and expFreeLabel closes it. Together the two labels read as
        // one line, so change both texts together.
        expPrefixLabel.setText("Опыт $branchName: $exp (Свободно: ")
        expFreeLabel.setText("$free)")

        val skills = SkillsRepo.allByBranch(branch)
        if (skills.isEmpty()) {
            // The experience labels are already updated before this early return.
            contentTable.add(Label("Пока нет умений в этой ветке.", skin).apply { color = Color.GRAY }).padTop(16f).row()
            return
        }

        // Группы по названию
        val grouped = skills.groupBy { it.group }
        var firstGroup = true
        // groupBy keeps groups in the order they first appear in `skills`. A separator goes only
        // between groups.
        grouped.forEach { (groupTitle, list) ->
            if (!firstGroup) {
                contentTable.add(Image(DrawUtils.generateDrawableColor(Color(1f, 1f, 1f, 0.08f))))
                    .height(1f).growX().padTop(10f).padBottom(4f).row()
            }
            firstGroup = false

            contentTable.add(Label(groupTitle, skin).apply {
                color = Color(0.80f, 0.76f, 0.70f, 1f)
                setFontScale(0.98f)
            }).left().padTop(8f).padBottom(4f).row()

            // Сетка иконок по N в ряды
            list.chunked(perksPerRow).forEach { row ->
                val iconsRow = Table(skin).apply {
                    left().top()
                    defaults().pad(8f)
                }
                // иконка в рамке (только если текстура загружена)
                row.forEach { sd ->
                    val learned = h?.skills?.contains(sd.id) == true
                    // Learning needs a hero and enough free experience in this branch. The level
                    // requirement is not checked here.
                    val canAfford = (h != null) && (free >= sd.price)
                    val icon = SkillsRepo.icons[sd.id]

                    // A skill with no loaded icon adds no cell at all.
                    if (icon != null) {
                        val img = Image(TextureRegionDrawable(TextureRegion(icon))).apply {
                            setSize(iconSize, iconSize)
                            setScaling(Scaling.fit)
                            color = when {
                                learned   -> Color(0.5f, 1f, 0.55f, 1f) // зелёный подсвет
                                canAfford -> Color.WHITE
                                else      -> Color(0.38f, 0.38f, 0.38f, 1f) // затемнение
                            }
                        }
                        val card = Table(skin).apply {
                            background = DrawUtils.generateDrawableColor(
                                if (learned) Color(0.12f, 0.32f, 0.16f, 0.95f)
                                else Color(0.18f, 0.16f, 0.14f, 0.95f)
                            )
                            pad(6f)
                            add(img).size(iconSize, iconSize).center()
                        }
                        val windowBorder = Table(skin).apply {
                            background = DrawUtils.generateDrawableColor(
                                if (learned) Color(0.22f, 0.5f, 0.28f, 1f)
                                else Color(0.28f, 0.25f, 0.22f, 1f)
                            )
                            pad(2f)
                            add(card).grow()
                        }
                        // The listener captures `learned` as it is now. A click offers learn or
                        // refund based on that value until this page is built again.
                        windowBorder.addListener(SkillClickListener(pdaDialog, sd, learned, skin))
                        iconsRow.add(windowBorder).size(cellSize, cellSize)
                    }
                }

                // добиваем до N колонок пустыми ячейками
                val fill = (perksPerRow - row.size).coerceAtLeast(0)
                repeat(fill) {
                    val emptyCell = Table(skin).apply {
                        // The transparent background fills the empty cell so the row keeps its
                        // full width.
                        background = DrawUtils.generateDrawableColor(Color(0f, 0f, 0f, 0f))
                    }
                    iconsRow.add(emptyCell).size(cellSize, cellSize)
                }

                contentTable.add(iconsRow).left().row()
            }
        }
    }

    // Страница "Помощь"
    // ХРАНИЛИЩЕ ТЕКСТУР ДЛЯ ПОМОЩИ (чтобы не текли)

    private val helpTexturesToDispose = ArrayList<Texture>()

    private fun buildHelpPageLoadPageImage(pdaDialog: PdaDialog, path: String): Image? {
        // A blank path or a missing file gives null, and the caller adds no image.
        if (path.isBlank()) return null
        val f = Gdx.files.internal(path)
        // проверяем существование файла
        println("HELP IMG: $path exists=${f.exists()}")

        if (!f.exists()) return null

        val tex = Texture(f)
        // Every call makes a new Texture and keeps it in this list so it can be disposed later.
        // Each page view adds its images again.
        pdaDialog.helpTexturesToDispose += tex   // <-- сохраняем
        val img = Image(TextureRegionDrawable(TextureRegion(tex)))
        img.setScaling(Scaling.fit)
        return img
    }

    private fun buildHelpPageRender(
        sections: JsonValue,
        currentSectionIdx: Ref.IntRef,
        pageTitle: Label,
        pageText: Label,
        imagesBox: Table,
        pageCounter: Label,
        btnPrev: TextButton,
        btnNext: TextButton,
        currentPageIdx: Ref.IntRef,
        rightScroll: ScrollPane,
        contentRight: Table,
        pdaDialog: PdaDialog
    ) {
        // JsonValue.get(int) returns null when there is no child at that index. In that case the
        // page is left unchanged.
        val sec = sections[currentSectionIdx.element] ?: return
        val secTitle = sec.getString("title", "Раздел")
        val pages = sec.get("pages")

        // A section with no pages, or with pages that is not an array, shows a placeholder. Both
        // buttons are disabled, so paging cannot run past it.
        if (pages == null || !pages.isArray || pages.size == 0) {
            pageTitle.setText(secTitle)
            pageText.setText("В этом разделе пока нет страниц.")
            imagesBox.clearChildren()
            pageCounter.setText("")
            btnPrev.isDisabled = true
            btnNext.isDisabled = true
            return
        }

        // нормализуем индекс страницы (после смены раздела мог быть больше)
        if (currentPageIdx.element < 0) currentPageIdx.element = 0
        // Clamp to the last page. With 3 pages and index 5, the index becomes 2. Clamping to zero
        // comes first, and the size is at least 1 here, so the result is in range.
        if (currentPageIdx.element >= pages.size) currentPageIdx.element = pages.size - 1

        val page = pages[currentPageIdx.element]
        val title = page.getString("title", secTitle)
        val text = page.getString("text", "")

        // заголовок и текст
        pageTitle.setText("$secTitle — $title")


        pageText.setText(text)

        // чистим блок с картинками и заполняем заново
        imagesBox.clearChildren()
        imagesBox.top().left()
        imagesBox.defaults().left().padTop(6f)

        // A page may have both "image" and "images". The single image always comes first.
        val singleImg = page.getString("image", "")
        if (singleImg.isNotBlank()) {
            buildHelpPageLoadPageImage(pdaDialog, singleImg)?.let {
                imagesBox.add(it).width(381f).height(220f).left().row()
            }
        }

        val imgsArr = page.get("images")
        if (imgsArr != null && imgsArr.isArray) {
            for (i in 0 until imgsArr.size) {
                // A missing element becomes "" and is skipped like a blank path.
                val p = imgsArr[i]?.asString() ?: ""
                if (p.isNotBlank()) {
                    buildHelpPageLoadPageImage(pdaDialog, p)?.let {
                        imagesBox.add(it).width(381f).height(220f).left().row()
                    }
                }
            }
        }

        // счётчик и кнопки
        pageCounter.setText("${currentPageIdx.element + 1}/${pages.size}")
        // On a single-page section both buttons end up disabled.
        btnPrev.isDisabled = (currentPageIdx.element == 0)
        btnNext.isDisabled = (currentPageIdx.element == pages.size - 1)

        // прокрутка вверх
        rightScroll.scrollTo(0f, contentRight.height, 0f, 0f)
    }

    private fun buildHelpPageRebuildLeftMenu(
        leftList: Table,
        sections: JsonValue,
        skin: Skin,
        currentSectionIdx: Ref.IntRef,
        currentPageIdx: Ref.IntRef,
        pageTitle: Label,
        pageText: Label,
        imagesBox: Table,
        pageCounter: Label,
        btnPrev: TextButton,
        btnNext: TextButton,
        rightScroll: ScrollPane,
        contentRight: Table,
        pdaDialog: PdaDialog
    ) {
        leftList.clearChildren()
        leftList.top().left()
        leftList.defaults().left().pad(4f).growX()

        for (si in 0 until sections.size) {
            val sec = sections[si]
            // The fallback title is 1-based, so the first section reads "Раздел 1".
            val t = sec.getString("title", "Раздел ${si + 1}")
            val b = TextButton(t, skin)
            // The whole menu is rebuilt on every click, so only the current section's button stays
            // checked.
            b.isChecked = (si == currentSectionIdx.element)
            b.addListener(HelpSectionListener(currentSectionIdx, si, currentPageIdx, leftList, sections, skin, pageTitle, pageText, imagesBox, pageCounter, btnPrev, btnNext, rightScroll, contentRight, pdaDialog))
            leftList.add(b).height(38f).left().row()
        }
    }

    // ----------------------------------------------------
    // СКИДКА
    // ----------------------------------------------------
    private fun buildDonatePagePremiumDiscountPercent(code: String): Int? {
        // Only this code has a discount. Any other code gives null.
        return if (code == "premium_30d") {
            val oldPrice = 1071.4286f
            val newPrice = 900f
            // (1071.4286 − 900) × 100 / 1071.4286 = 171.4286 × 100 / 1071.4286 = 16.0, which
            // rounds to 16.
            val percent = ((oldPrice - newPrice) * 100f / oldPrice).roundToInt()
            percent.coerceAtLeast(0)
        } else null
    }

    /**
     * Holds every widget the help page uses, so a click can rebuild the menu and render the chosen
     * section in place.
     */
    inner class HelpSectionListener(
        currentSectionIdx: Ref.IntRef,
        si: Int,
        currentPageIdx: Ref.IntRef,
        leftList: Table,
        sections: JsonValue,
        skin: Skin,
        pageTitle: Label,
        pageText: Label,
        imagesBox: Table,
        pageCounter: Label,
        btnPrev: TextButton,
        btnNext: TextButton,
        rightScroll: ScrollPane,
        contentRight: Table,
        pdaDialog: PdaDialog
    ): ClickListener() {
        private var currentSectionIdx = currentSectionIdx
        private var si = si
        private var currentPageIdx = currentPageIdx
        private var leftList = leftList
        private var sections = sections
        private var skin = skin
        private var pageTitle = pageTitle
        private var pageText = pageText
        private var imagesBox = imagesBox
        private var pageCounter = pageCounter
        private var btnPrev = btnPrev
        private var btnNext = btnNext
        private var rightScroll = rightScroll
        private var contentRight = contentRight
        private var pdaDialog = pdaDialog
        override fun clicked(event: InputEvent?, x: Float, y: Float) {
            // Both indices are set before rebuilding, because the menu and the page read them. The
            // page is reset to 0 for the new section.
            currentSectionIdx.element = si
            currentPageIdx.element = 0
            buildHelpPageRebuildLeftMenu(
                leftList = leftList,
                sections = sections,
                skin = skin,
                currentSectionIdx = currentSectionIdx,
                currentPageIdx = currentPageIdx,
                pageTitle = pageTitle,
                pageText = pageText,
                imagesBox = imagesBox,
                pageCounter = pageCounter,
                btnPrev = btnPrev,
                btnNext = btnNext,
                rightScroll = rightScroll,
                contentRight = contentRight,
                pdaDialog = pdaDialog
            )
            buildHelpPageRender(
                sections = sections,
                currentSectionIdx = currentSectionIdx,
                pageTitle = pageTitle,
                pageText = pageText,
                imagesBox = imagesBox,
                pageCounter = pageCounter,
                btnPrev = btnPrev,
                btnNext = btnNext,
                currentPageIdx = currentPageIdx,
                rightScroll = rightScroll,
                contentRight = contentRight,
                pdaDialog = pdaDialog
            )
        }
    }

    /**
     * Shows the skill description first. The learn or remove question appears only after that
     * dialog closes.
     */
    inner class SkillClickListener(
        pdaDialog: PdaDialog,
        sd: SkillsRepo.SkillData,
        learned: Boolean,
        skin: Skin
    ): ClickListener() {
        private var pdaDialog = pdaDialog
        private var sd = sd
        private var learned = learned
        private var skin = skin
        override fun clicked(event: InputEvent?, x: Float, y: Float) {
            showInfo(
                sd.name,
                text = sd.ownDescription,
                skin = skin,
                onClosed = {
                    if (learned) {
                        showInfo(
                            sd.name,
                            "Вы уверены, что хотите удалить умение?",
                            skin = skin,
                            firstButtonText = "Нет",
                            secondButtonText = "Да",
                            onFirst = {},
                            onSecond = {
                                SkillsRepo.refund(pdaDialog.gameState.hero!!, sd.id)
                                showInfo(
                                    sd.name,
                                    "Умение удалено.",
                                    skin = skin
                                )
                            })
                    } else {
                        // показываем info + вопрос добавления
                        showInfo(
                            sd.name,
                            "Вы уверены, что хотите добавить умение?",
                            skin = skin,
                            firstButtonText = "Нет",
                            secondButtonText = "Да",
                            onFirst = {},
                            onSecond = {
                                val res = SkillsRepo.learn(pdaDialog.gameState.hero!!, sd.id)
                                if (res.ok) {
                                    showInfo(
                                        sd.name,
                                        "Умение изучено.",
                                        skin = skin,
                                    )
                                } else {
                                    showInfo(
                                        sd.name,
                                        when {
                                            // The level is checked first. Any other failure from
                                            // learn is reported as lack of experience.
                                            pdaDialog.gameState.hero!!.level < sd.reqLevel -> "Нужно достигнуть ${sd.reqLevel} уровня."
                                            else -> "Недостаточно опыта."
                                        },
                                        skin = skin,
                                    )
                                }
                            }
                        )
                    }
                }
            )
        }
    }
}
