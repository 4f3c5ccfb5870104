/*
 * Runs an artifact synthesis screen. The hero's inventory is shown as an eight-column grid, and
 * clicking an artifact of a supported tier 1 to 3 type moves it into the ingredient row; once that
 * row is full with one type, the dialog previews the next-tier result and enables the synthesize
 * button. show rebuilds every widget and resets the slots, and the click handlers then keep
 * ingredientSlots, activeSlotCount and resultType in step through addToIngredientSlot,
 * removeFromIngredientSlot and refreshResultAndButton. Pressing the button starts a five-second
 * timer that act advances each frame; moving the player more than 8 units cancels it, and reaching
 * the end sends the slotted ids through hero.artifactSynthesis. The reply is handled on the render
 * thread, which clears the slots, flashes the result cell and shows the outcome, while inventory
 * redraws are deferred to act through inventoryDirty.
 */
package com.belvofen.pzocore.ui.dialogs

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.ui.hud.Hud
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzoprotocol.items.ArtifactSynthesisResponseBin
import com.belvofen.pzoresources.items.Impl

/**
 * Диалог синтеза артефактов.
 *
 * Правила:
 *   - Нужно 5/4/3 артефакта одного типа (не одного ID) для тира 1/2/3
 *   - Результат = следующий тир той же серии
 *   - Пример: 5x art_potok_t1_2 → 1x art_potok_t2_1; 3x art_potok_t3 → 1x art_potok_t4_4
 *   - Клик по арте в инвентаре → первый свободный слот (если тип совпадает)
 *   - Клик по заполненному слоту → убрать
 *   - Кнопка активна только когда: все активные слоты заполнены, все одного типа и артефактов этого типа хватает
 *   - Прогресс-бар 5 сек, движение = отмена
 */
class SynthesisDialog(
    skin: Skin,
    private val gameState: GameState,
    private val hud: Hud
) : ClosableDialog("Синтез", skin) {

    // ───────── Цвета ─────────
    private val stalkerBg      = Color(0.17f, 0.15f, 0.13f, 0.98f)
    private val stalkerCell    = Color(0.11f, 0.09f, 0.08f, 0.98f)
    /**
     * Tint applied to non-artifact icons in the inventory grid, which get no click listener and so
     * cannot be slotted.
     */
    private val dimColor       = Color(0.40f, 0.40f, 0.40f, 0.70f)
    // ───────── Состояние ─────────
    private val ingredientSlots = ArrayList<Impl.Artifact?>(5).also { list ->
        repeat(MAX_INGREDIENT_SLOTS) { list.add(null) }
    }
    /**
     * Index-parallel to ingredientSlots: slotActors[i] is the cell that shows ingredientSlots[i],
     * and it receives the click that empties that slot; the actors are replaced on every show
     * because buildContent recreates them.
     */
    private val slotActors = arrayOfNulls<Table>(5)
    /**
     * Always between 3 and 5; only slots with index below this count are visible, fillable or
     * counted as ingredients.
     */
    private var activeSlotCount = MIN_INGREDIENT_SLOTS
    /**
     * Cell that holds the preview image of the output type; act also tints it while synthesis
     * runs.
     */
    private var resultSlot: Table? = null

    // UI
    private var synthesizeButton: TextButton? = null
    private var statusLabel: Label? = null
    private var progressBar: ProgressBar? = null
    private var progressWidget: Table? = null

    /**
     * Seconds elapsed since startSynthesis; compared against SYNTHESIS_DURATION to drive the bar
     * and decide when to send the request.
     */
    private var progressAcc = 0f
    /**
     * Player position captured when synthesis starts; act cancels the run once the player is more
     * than 8 units from this point.
     */
    private var progressStartX = 0f
    private var progressStartY = 0f
    /**
     * True from a successful startSynthesis until finish or cancel; while set, the button stays
     * disabled and the status text is not overwritten by refreshResultAndButton.
     */
    private var isInProgress = false
    /**
     * Keeps the server request to one per run, since act keeps running with isInProgress set while
     * the response is awaited.
     */
    private var synthesisRequestSent = false

    private var inventoryScroll: ScrollPane? = null
    /**
     * Set wherever slot contents change, because slotted items are hidden from the grid; act
     * rebuilds the grid and clears the flag.
     */
    private var inventoryDirty = true
    /**
     * Counts down once per act call after a finish; while above zero, the grid is rebuilt every
     * frame regardless of inventoryDirty, so inventory changes that arrive during that window
     * appear.
     */
    private var synthesisJustFinishedFrames = 0

    init {
        isModal = true
        isMovable = false
        // The dialog's own button row is emptied; the close and synthesize buttons are laid out
        // inside the content table by buildContent instead.
        buttonTable.clearChildren()
    }

    private fun isArtifact(item: Impl): Boolean = item is Impl.Artifact

    // Примитивный парсер новых артефактов:
    // ожидаемые typeItem: art_<series>_t<x>_<y>
    // например: art_potok_t1_2, art_rubin_t2_1, art_inoi_t3, art_zaryad_t4_4
    private fun parseNewSeries(typeItem: String): String? {
        // Returns the series only for the six listed names. For example, "art_potok_t1_2" gives
        // rest "potok_t1_2", and the text before the first "_t" is "potok"; an id with no "_t"
        // yields an empty string, which is then rejected.
        if (!typeItem.startsWith("art_")) return null
        val rest = typeItem.removePrefix("art_")
        val series = rest.substringBefore("_t", missingDelimiterValue = "")
        return when (series) {
            "koleso", "shield", "zaryad", "inoi", "potok", "rubin" -> series
            else -> null
        }
    }

    /**
     * Matches exact suffixes only, so a tier name written any other way (for example "_t1" alone)
     * returns null, and the item is treated as unusable for synthesis.
     */
    private fun parseNewTier(typeItem: String): Int? {
        // t1_2 -> 1, t2_1 -> 2, t3 -> 3, t4_4 -> 4
        return when {
            typeItem.endsWith("_t1_2") -> 1
            typeItem.endsWith("_t2_1") -> 2
            typeItem.endsWith("_t3") -> 3
            typeItem.endsWith("_t4_4") -> 4
            else -> null
        }
    }

    /**
     * Accepts only a known series at tier 1, 2 or 3; tier-4 items such as "art_zaryad_t4_4" parse
     * fully but are rejected, since nothing is produced from them.
     */
    private fun isSynthesisInputType(type: String): Boolean {
        val series = parseNewSeries(type)
        if (series == null) return false
        val tier = parseNewTier(type) ?: return false
        return tier in 1..3
    }

    /**
     * Maps each tier to the suffix pattern of the next one, e.g. "art_rubin_t2_1" at tier 2 gives
     * "art_rubin_t3"; an unknown series or tier falls back to appending "_4" to the input.
     */
    private fun outTypeFor(type: String): String = when (val series = parseNewSeries(type)) {
        null -> "${type}_4"
        else -> when (parseNewTier(type)) {
            1 -> "art_${series}_t2_1"
            2 -> "art_${series}_t3"
            3 -> "art_${series}_t4_4"
            else -> "${type}_4"
        }
    }

    /**
     * Int.MAX_VALUE for an unknown tier makes the ownership check in refreshResultAndButton and
     * startSynthesis always fail.
     */
    private fun neededInputCountFor(type: String): Int = when (parseNewTier(type)) {
        1 -> 5 // 5x T1 -> 1x T2
        2 -> 4 // 4x T2 -> 1x T3
        3 -> 3 // 3x T3 -> 1x T4
        else -> Int.MAX_VALUE
    }

    /**
     * Counts every matching artifact across bag, equipment and the four artifact slots, so
     * artifacts already placed in ingredient slots are included in the total.
     */
    private fun totalOwnedByType(type: String): Int =
        allInventoryItems().count { it is Impl.Artifact && it.template.typeItem == type }

    /**
     * Sizes the ingredient row to the recipe: tier 1 needs 5, so 5 slots; tier 3 needs 3, so 3
     * slots. A null type resets the row to 3 slots, and any slot beyond the new count is emptied
     * so a hidden slot never keeps an ingredient.
     */
    private fun updateActiveSlotsFor(type: String?) {
        activeSlotCount = if (type == null) MIN_INGREDIENT_SLOTS else {
            neededInputCountFor(type).coerceIn(MIN_INGREDIENT_SLOTS, MAX_INGREDIENT_SLOTS)
        }
        // Если закрылись слоты — очищаем
        for (idx in 0 until MAX_INGREDIENT_SLOTS) {
            if (idx >= activeSlotCount) ingredientSlots[idx] = null
        }
        refreshSlotVisibility()
    }

    /**
     * Does nothing for slots whose actors are not built yet, which is the case when show calls
     * updateActiveSlotsFor before buildContent.
     */
    private fun refreshSlotVisibility() {
        for (idx in 0 until MAX_INGREDIENT_SLOTS) {
            slotActors[idx]?.isVisible = idx < activeSlotCount
        }
    }

    // ───────── Инвентарь ─────────
    private fun allInventoryItems(): List<Impl> {
        // With no hero, the list is empty, so the grid stays empty and every owned-count check
        // reads 0.
        val inv = gameState.hero?.inventory ?: return emptyList()
        val list = ArrayList<Impl>()
        list.addAll(inv.items)
        list.addAll(inv.equip)
        inv.artifact1?.let { list.add(it) }
        inv.artifact2?.let { list.add(it) }
        inv.artifact3?.let { list.add(it) }
        inv.artifact4?.let { list.add(it) }
        return list
    }

    /**
     * Items are compared by id, not by type, so two artifacts of the same type can sit in
     * different slots.
     */
    private fun idsInSlots(): Set<Int> =
        ingredientSlots.mapNotNull { it?.id }.toSet()

    /**
     * Rebuilds the grid that buildContent created, reusing the same ScrollPane, and does nothing
     * before that pane exists. Items already slotted are left out, and a row break is inserted
     * after every 8th cell.
     */
    private fun refreshInventoryBlock() {
        val table = inventoryScroll?.widget as? Table ?: return
        gameState.hero?.inventory ?: return
        val inSlots = idsInSlots()
        val allItems = allInventoryItems().filter { it.id !in inSlots }
        table.clearChildren()
        val cols = 8
        allItems.forEachIndexed { index, item ->
            val cell = Table()
            cell.setSize(CELL, CELL)
            cell.background = DrawUtils.generateDrawableColor(stalkerCell)
            val img = Image(ItemsRepo.getImage(item.template.typeItem).drawable)
            img.setSize(44f, 44f)
            img.setPosition(2f, 2f)
            cell.addActor(img)
            // Non-artifacts are shown greyed and without a listener; artifacts that are not valid
            // inputs still get a listener, but addToIngredientSlot rejects them.
            if (!isArtifact(item)) {
                img.color = dimColor
            } else {
                cell.addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent, x: Float, y: Float) {
                        addToIngredientSlot(item as Impl.Artifact)
                        super.clicked(event, x, y)
                    }
                })
            }
            table.add(cell).size(CELL, CELL).pad(PAD)
            if ((index + 1) % cols == 0) table.row()
        }
    }

    // ───────── Построить контент ─────────
    private fun buildContent(): Table {
        // Builds a fresh widget tree and stores references to its pieces in the fields above; with
        // no hero inventory, it returns just the empty background table, so those fields keep
        // their previous values.
        val main = Table()
        main.background = DrawUtils.generateDrawableColor(stalkerBg)
        main.pad(12f)

        gameState.hero?.inventory ?: return main
        val inSlots = idsInSlots()
        val allItems = allInventoryItems().filter { it.id !in inSlots }

        // ── Инвентарь ──
        val invTable = Table()
        val cols = 8
        allItems.forEachIndexed { index, item ->
            val cell = Table()
            cell.setSize(CELL, CELL)
            cell.background = DrawUtils.generateDrawableColor(stalkerCell)
            val img = Image(ItemsRepo.getImage(item.template.typeItem).drawable)
            img.setSize(44f, 44f)
            img.setPosition(2f, 2f)
            cell.addActor(img)
            if (!isArtifact(item)) {
                img.color = dimColor
            } else {
                cell.addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent, x: Float, y: Float) {
                        addToIngredientSlot(item as Impl.Artifact)
                        super.clicked(event, x, y)
                    }
                })
            }
            invTable.add(cell).size(CELL, CELL).pad(PAD)
            if ((index + 1) % cols == 0) invTable.row()
        }
        val pane = ScrollPane(invTable, skin)
        // Only vertical scrolling is allowed, and the pane is limited to a height of 120 to 180
        // when added below, so a large inventory scrolls instead of stretching the dialog.
        pane.setScrollingDisabled(true, false)
        pane.setFadeScrollBars(false)
        pane.setOverscroll(false, false)
        inventoryScroll = pane

        // ── Слоты для ингредиентов и результата ──
        val slotsRow = Table()

        for (idx in 0 until MAX_INGREDIENT_SLOTS) {
            val slot = Table()
            slot.setSize(CELL, CELL)
            slot.background = DrawUtils.generateDrawableColor(stalkerCell)
            // Each listener captures its own copy of the loop index, so a click clears exactly the
            // slot it belongs to.
            val idx1 = idx
            slot.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent, x: Float, y: Float) {
                    removeFromIngredientSlot(idx1)
                    super.clicked(event, x, y)
                }
            })
            slotActors[idx] = slot
            slotsRow.add(slot).size(CELL, CELL).pad(PAD)
        }
        // At this point activeSlotCount has already been reset to 3 by show, so only the first
        // three new slots are visible.
        refreshSlotVisibility()

        // Знак "="
        val arrowLabel = Label(" = ", skin)
        arrowLabel.setFontScale(1.4f)
        arrowLabel.color = Color(0.85f, 0.82f, 0.75f, 1f)
        slotsRow.add(arrowLabel).pad(8f)

        // Слот результата
        val resultSlotTable = Table()
        resultSlotTable.setSize(CELL, CELL)
        resultSlotTable.background = DrawUtils.generateDrawableColor(stalkerCell)
        resultSlot = resultSlotTable

        // Результат — кликабельный: открывает описание артефакта
        val flashOverlay = Image(DrawUtils.generateDrawableColor(Color(1f, 1f, 0.95f, 0f)))
        flashOverlay.setSize(CELL, CELL)
        flashOverlay.setPosition(0f, 0f)
        flashOverlay.isVisible = false
        resultFlashOverlay = flashOverlay

        val group = Group()
        group.setSize(CELL, CELL)
        group.addActor(resultSlotTable)
        group.addActor(flashOverlay)
        // The listener sits on the group, so a click on either the cell or the overlay opens the
        // description, but only while a result preview exists.
        group.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                resultType?.let { showResultInfo(it) }
                super.clicked(event, x, y)
            }
        })
        resultSlotWrapper = group
        slotsRow.add(group).size(CELL, CELL).pad(PAD)

        // ── Верстаем ──
        main.add(Label("Инвентарь (клик по артефакту — в слоты)", skin)).left().row()
        // fill and expand let the inventory take the spare vertical room within its minimum and
        // maximum height.
        main.add(pane).minHeight(120f).maxHeight(180f).fill().expand().padBottom(4f).row()

        // Разделитель
        val separator = Image(DrawUtils.generateDrawableColor(Color(0.22f, 0.20f, 0.18f, 1f)))
        main.add(separator).growX().height(2f).padTop(6f).padBottom(6f).row()

        // Строка слотов
        main.add(slotsRow).center().padBottom(8f).row()

        // Статус — отдельная подложка, видно на любом фоне
        val statusLabelActor = Label("", skin)
        statusLabelActor.setAlignment(Align.center)
        statusLabelActor.setFontScale(1.25f)
        statusLabelActor.setWrap(true)
        statusLabel = statusLabelActor
        val statusTable = Table()
        statusTable.background = DrawUtils.generateDrawableColor(Color(0.12f, 0.11f, 0.10f, 0.95f))
        statusTable.pad(10f, 16f, 10f, 16f)
        statusTable.add(statusLabelActor).growX().center()
        main.add(statusTable).growX().minHeight(44f).padBottom(4f).row()

        // Прогресс-бар (скрыт изначально)
        val style = ProgressBar.ProgressBarStyle()
        style.background = DrawUtils.generateDrawableColor(Color(0.20f, 0.20f, 0.20f, 0.90f))
        style.knobBefore = DrawUtils.generateDrawableColor(Color(0.40f, 0.70f, 0.95f, 0.95f))
        // Range 0 to 1, so act sets the value as the elapsed fraction of SYNTHESIS_DURATION.
        val bar = ProgressBar(0f, 1f, 0.01f, false, style)
        bar.setSize(280f, 24f)
        progressBar = bar
        val progressTable = Table()
        progressTable.add(bar).width(280f).height(24f)
        progressTable.isVisible = false
        progressWidget = progressTable
        main.add(progressTable).center().padBottom(8f).row()

        // Кнопки: Закрыть и Синтезировать (с зазором)
        val closeBtn = TextButton("Закрыть", skin)
        closeBtn.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                this@SynthesisDialog.hide(); super.clicked(event, x, y)
            }
        })

        // Starts disabled; only refreshResultAndButton enables it, once a complete recipe is in
        // place.
        synthesizeButton = TextButton("Синтезировать", skin).also { btn ->
            btn.setDisabled(true)
            btn.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent, x: Float, y: Float) {
                    startSynthesis(); super.clicked(event, x, y)
                }
            })
        }
        val btnRow = Table()
        btnRow.add(closeBtn).padRight(12f)
        btnRow.add(synthesizeButton!!)
        main.add(btnRow).center()

        return main
    }

    /** Добавление арты в первый свободный слот (если тип совпадает) */
    private fun addToIngredientSlot(artifact: Impl.Artifact) {
        // Rejects, in order: types that are not tier 1 to 3 inputs, an artifact id that is already
        // slotted, and a type that differs from the first filled slot. The first accepted artifact
        // also resizes the row, so clicking an "art_potok_t1_2" on an empty row opens 5 slots.
        if (!isSynthesisInputType(artifact.template.typeItem)) return
        val alreadyIn = ingredientSlots.any { it != null && it.id == artifact.id }
        if (alreadyIn) return
        val firstFilled = ingredientSlots.take(activeSlotCount).firstOrNull { it != null }
        if (firstFilled == null) {
            updateActiveSlotsFor(artifact.template.typeItem)
        } else if (firstFilled.template.typeItem != artifact.template.typeItem) return
        // Takes the lowest empty index, so a gap left by removing a middle ingredient is filled
        // first; if all active slots are full, the click is ignored.
        val idx = (0 until activeSlotCount).firstOrNull { ingredientSlots[it] == null } ?: return
        ingredientSlots[idx] = artifact
        refreshSlotActor(idx)
        inventoryDirty = true
        refreshResultAndButton()
    }

    /**
     * Indexes outside the active range are ignored, since those slots are hidden and always empty.
     */
    private fun removeFromIngredientSlot(idx: Int) {
        if (idx !in 0 until activeSlotCount) return
        ingredientSlots[idx] = null
        refreshSlotActor(idx)
        // Once the last ingredient is removed, the row shrinks back to 3 slots, so the next
        // artifact clicked can set a different recipe size.
        if (ingredientSlots.take(activeSlotCount).all { it == null }) {
            updateActiveSlotsFor(null)
        }
        inventoryDirty = true
        refreshResultAndButton()
    }

    private fun refreshSlotActor(idx: Int) {
        val slot = slotActors[idx] ?: return
        slot.clearChildren()
        val art = ingredientSlots[idx]
        if (art != null) {
            val img = Image(ItemsRepo.getImage(art.template.typeItem).drawable)
            img.setSize(44f, 44f)
            img.setPosition(2f, 2f)
            slot.addActor(img)
        }
    }

    private var resultType: String? = null

    /**
     * Recomputes the preview and button from scratch each call. For example, with 4 slots holding
     * four "art_rubin_t2_1", the preview is "art_rubin_t3" and the button enables once at least 4
     * of that type are owned; a partly filled row shows no preview.
     */
    private fun refreshResultAndButton() {
        resultSlot?.clearChildren()
        resultType = null
        val filled = ingredientSlots.take(activeSlotCount).filterNotNull()
        val filledFull = filled.size == activeSlotCount
        val sameType = filledFull &&
                filled.all { isSynthesisInputType(it.template.typeItem) } &&
                filled.all { it.template.typeItem == filled[0].template.typeItem }
        val currentType = if (sameType) filled[0].template.typeItem else null
        // Comparing to true turns a null type (row incomplete or mixed) into false.
        val enoughTotal = currentType?.let { totalOwnedByType(it) >= neededInputCountFor(it) } == true
        val canCraft = sameType && enoughTotal
        if (sameType) {
            val outType = outTypeFor(filled[0].template.typeItem)
            resultType = outType
            val preview = Image(ItemsRepo.getImage(outType).drawable)
            preview.setSize(44f, 44f)
            preview.setPosition(2f, 2f)
            resultSlot!!.addActor(preview)
        }
        synthesizeButton?.setDisabled(!canCraft || isInProgress)
        // The outcome and cancel messages are left in place while a run is active or the flash is
        // still fading; a later slot change clears them.
        if (!isInProgress && flashAlpha <= 0f) {
            if (sameType && !enoughTotal) {
                statusLabel?.setText("Недостаточно артефактов для рецепта")
                statusLabel?.color = Color(0.95f, 0.80f, 0.25f, 1f)
            } else {
                statusLabel?.setText("")
            }
        }
    }

    /**
     * Repeats the full-row, same-type and ownership checks, because the state may have changed
     * since the button was enabled.
     */
    private fun startSynthesis() {
        if (isInProgress) return
        val hero = gameState.hero ?: return
        val filled = ingredientSlots.take(activeSlotCount).filterNotNull()
        val sameType = filled.size == activeSlotCount &&
                filled.all { isSynthesisInputType(it.template.typeItem) } &&
                filled.all { it.template.typeItem == filled[0].template.typeItem }
        if (!sameType) return
        val inputType = filled[0].template.typeItem
        val need = neededInputCountFor(inputType)
        if (totalOwnedByType(inputType) < need) {
            statusLabel?.setText("Недостаточно артефактов для рецепта")
            statusLabel?.color = Color(0.95f, 0.80f, 0.25f, 1f)
            return
        }
        // If the hero's player object cannot be found as a Player, the run does not start, because
        // there would be no position from which to detect movement.
        val player = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player ?: return
        progressStartX = player.x
        progressStartY = player.y
        progressAcc = 0f
        // Resetting the sent flag lets each new run send its own request.
        synthesisRequestSent = false
        isInProgress = true
        progressWidget?.isVisible = true
        progressBar?.value = 0f
        synthesizeButton?.setDisabled(true)
        statusLabel?.setText("Идет синтез")
        statusLabel?.color = Color.WHITE
    }

    /** Вспышка поверх слота результата. */
    private var resultFlashOverlay: Image? = null
    private var flashAlpha = 0f
    private var resultSlotWrapper: com.badlogic.gdx.scenes.scene2d.Group? = null

    private fun triggerResultFlash() {
        // Full opacity; act lowers it by 5 per second, so the flash lasts about 0.2 seconds.
        flashAlpha = 1f
        resultFlashOverlay?.isVisible = true
        resultFlashOverlay?.color = Color(1f, 1f, 0.95f, 1f)
    }

    /**
     * Empties all five slots, not only the active ones, then resets the row to 3. Setting
     * synthesisJustFinishedFrames makes act rebuild the grid for the next 90 frames.
     */
    private fun finishSynthesisSuccess() {
        triggerResultFlash()
        statusLabel?.setText("Синтез прошёл успешно")
        statusLabel?.color = Color(0.35f, 0.95f, 0.35f, 1f)
        progressWidget?.isVisible = false
        isInProgress = false
        for (i in ingredientSlots.indices) {
            ingredientSlots[i] = null
            refreshSlotActor(i)
        }
        updateActiveSlotsFor(null)
        inventoryDirty = true
        synthesisJustFinishedFrames = 90
        refreshResultAndButton()
    }

    /**
     * Same cleanup as the success path; only the status text and its colour differ.
     */
    private fun finishSynthesisFail() {
        triggerResultFlash()
        statusLabel?.setText("Синтез неудался. Артефакты сгорели")
        statusLabel?.color = Color(0.95f, 0.30f, 0.25f, 1f)
        progressWidget?.isVisible = false
        isInProgress = false
        for (i in ingredientSlots.indices) {
            ingredientSlots[i] = null
            refreshSlotActor(i)
        }
        updateActiveSlotsFor(null)
        inventoryDirty = true
        synthesisJustFinishedFrames = 90
        refreshResultAndButton()
    }

    /**
     * Does nothing if the dialog is not on a stage or if ItemsRepo.getByCode throws for this type;
     * otherwise it opens a separate dialog with the item's name and wrapped description.
     */
    private fun showResultInfo(typeItem: String) {
        val stage = this.stage ?: return
        val template = try {
            ItemsRepo.getByCode(typeItem)
        } catch (e: Exception) {
            return
        }
        val infoDialog = ClosableDialog(template.name, skin)
        infoDialog.contentTable.pad(12f)
        infoDialog.contentTable.add(Label(template.description, skin).apply { setWrap(true) }).width(280f)
        infoDialog.show(stage)
    }

    /**
     * Leaves the ingredients in their slots, so the player can restart without refilling them;
     * refreshResultAndButton then re-enables the button if the recipe is still valid.
     */
    private fun cancelProgress() {
        progressWidget?.isVisible = false
        isInProgress = false
        statusLabel?.setText("Синтез прерван (движение)")
        statusLabel?.color = Color(0.9f, 0.7f, 0.2f, 1f)
        inventoryDirty = true
        refreshResultAndButton()
    }

    // ───────── Показать ─────────
    override fun show(stage: Stage?): Dialog? {
        // Every show starts from an empty 3-slot row, and the content tree is rebuilt, so the
        // references to slot, result, status and button widgets point to new actors afterwards.
        for (i in ingredientSlots.indices) ingredientSlots[i] = null
        updateActiveSlotsFor(null)
        contentTable.clearChildren()
        contentTable.add(buildContent()).fill().expand()
        pack()
        // The new slot actors are empty, so each is redrawn from ingredientSlots; all of them are
        // null here.
        for (i in ingredientSlots.indices) { refreshSlotActor(i) }
        refreshResultAndButton()
        progressWidget?.isVisible = false
        isInProgress = false
        return super.show(stage)
    }

    override fun act(delta: Float) {
        // The grid is rebuilt only while the dialog is on a stage, so changes made while it is
        // hidden wait until it is shown again.
        if (stage != null && (inventoryDirty || synthesisJustFinishedFrames > 0)) {
            refreshInventoryBlock()
            inventoryDirty = false
            if (synthesisJustFinishedFrames > 0) synthesisJustFinishedFrames--
        }

        // Анимация вспышки результата
        if (flashAlpha > 0f) {
            // Fades from 1 to 0 at 5 per second, clamped at 0, and then hides the overlay.
            flashAlpha = (flashAlpha - delta * 5f).coerceAtLeast(0f)
            resultFlashOverlay?.color = Color(1f, 1f, 0.95f, flashAlpha)
            if (flashAlpha <= 0f) resultFlashOverlay?.isVisible = false
        }

        if (isInProgress) {
            // If the hero disappears mid-run, the step is skipped, but isInProgress remains set.
            val hero = gameState.hero ?: run { super.act(delta); return }
            val pl = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player
            if (pl != null) {
                val dx = pl.x - progressStartX
                val dy = pl.y - progressStartY
                // Straight-line distance from the start point; for example, a move of 6 along x
                // and 6 along y gives about 8.49, which cancels the run. If the player object
                // cannot be found, no movement check happens that frame.
                if (Math.hypot(dx.toDouble(), dy.toDouble()).toFloat() > 8f) {
                    cancelProgress(); super.act(delta); return
                }
            }

            progressAcc += delta
            // For example, 2.5 seconds in gives 0.5; after 5 seconds, the bar stays at 1 while the
            // response is awaited.
            progressBar?.value = (progressAcc / SYNTHESIS_DURATION).coerceIn(0f, 1f)

            // Мигание слота результата
            val glow = 0.5f + 0.5f * Math.sin((progressAcc * 10f).toDouble()).toFloat()
            resultSlot?.color = Color(1f, 1f, 1f + glow * 0.5f, 1f)

            // В конце анимации отправляем запрос на сервер
            if (progressAcc >= SYNTHESIS_DURATION && !synthesisRequestSent) {
                // The slots are read again at send time; if any active slot is empty, the run is
                // cancelled instead of sending a partial list.
                val filled = ingredientSlots.take(activeSlotCount).filterNotNull()
                if (filled.size == activeSlotCount) {
                    synthesisRequestSent = true
                    val ids = filled.map { it.id }
                    hero.artifactSynthesis(ids) { response ->
                        Gdx.app.postRunnable {
                            if (response is ArtifactSynthesisResponseBin) {
                                if (response == ArtifactSynthesisResponseBin.SUCCESS) {
                                    finishSynthesisSuccess()
                                } else {
                                    finishSynthesisFail()
                                }
                            }
                        }
                    }
                } else {
                    cancelProgress()
                }
            }
        } else {
            // Resets the pulsing tint every frame while no synthesis is running.
            resultSlot?.color = Color.WHITE
        }

        super.act(delta)
    }

    companion object {
        /**
         * Slot range for recipes: the tier-3 recipe uses the minimum of 3, and the tier-1 recipe
         * uses the maximum of 5.
         */
        private const val MIN_INGREDIENT_SLOTS = 3
        private const val MAX_INGREDIENT_SLOTS = 5
        private const val CELL = 48f
        private const val PAD = 2f
        /**
         * Seconds the player must stay within 8 units of the start point before the request is
         * sent.
         */
        private const val SYNTHESIS_DURATION = 5f
    }
}
