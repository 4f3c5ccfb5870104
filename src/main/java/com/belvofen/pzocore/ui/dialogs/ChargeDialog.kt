/*
 * Runs a two-slot charging recipe: the player picks an artifact whose charge has expired and one
 * Mgla from an inventory grid, waits out a timed progress bar, and the server decides the result.
 * Clicking an item in the grid puts it into a slot, and clicking a slot empties it. Each such
 * change sets inventoryDirty, so act() rebuilds the grid on the next frame, and it calls
 * refreshResultAndButton to update the preview and the button. startCharge records where the
 * player stands. act() then fills the bar, cancels the charge if the player moves, and sends one
 * request when time runs out.
 */
package com.belvofen.pzocore.ui.dialogs

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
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
import com.belvofen.pzoprotocol.items.ArtifactChargeResponseBin
import com.belvofen.pzoresources.items.Impl
import kotlin.math.hypot

/**
 * Окно крафта 2 слота = 1 🧪Мгла + 1 🌀 Артефакт с истёкшим зарядом = 🌀 Артефакт заряженный, шанс 100%.
 *
 * Диалог закрывается по кнопке «Закрыть». Заряд идёт 5 сек (прогресс-бар), результат подтверждает сервер.
 */
class ChargeDialog(skin: Skin, private val gameState: GameState, private val hud: Hud) : ClosableDialog("Заряд", skin) {

    /**
     * Background of the whole dialog and of every item cell.
     */
    private val stalkerBg    = Color(0.17f, 0.15f, 0.13f, 0.98f)
    private val stalkerCell  = Color(0.11f, 0.09f, 0.08f, 0.98f)
    /**
     * Tint for inventory items that are neither artifacts nor Mgla, which the dialog shows but
     * never lets the player pick.
     */
    private val dimColor          = Color(0.4f, 0.4f, 0.4f, 0.7f)
    /** Цвет иконки только для артефактов с активным зарядом (не мгла, не ингредиенты). */
    private val chargedArtifactTint = Color(0.38f, 0.38f, 0.44f, 0.78f)

    /**
     * Slot cells created in buildContent, indexed like ingredientSlots. Entries stay null until
     * the dialog is first shown.
     */
    private val slotActors = arrayOfNulls<Table>(CHARGE_SLOTS)
    /**
     * Pre-filled with nulls so slots can be assigned by index. Slot 0 is expected to hold the
     * artifact and slot 1 the Mgla.
     */
    private val ingredientSlots = ArrayList<Impl?>(CHARGE_SLOTS).apply { repeat(CHARGE_SLOTS) { add(null) } }
    /**
     * The widget fields below are assigned only in buildContent and replaced on every show.
     */
    private var resultSlot: Table? = null
    private var chargeButton: TextButton? = null
    private var statusLabel: Label? = null
    private var progressBar: ProgressBar? = null
    private var progressWidget: Table? = null
    private var inventoryScroll: ScrollPane? = null

    /**
     * Starts true so the first act() after showing rebuilds the inventory grid.
     */
    private var inventoryDirty = true

    /**
     * Seconds of charging elapsed so far, and the player position taken when the charge started.
     */
    private var progressAcc = 0f
    private var progressStartX = 0f
    private var progressStartY = 0f
    private var isInProgress = false
    /**
     * Ensures only one server request is sent per charge, even though act() keeps running after
     * the bar is full.
     */
    private var chargeRequestSent = false

    init {
        isModal = true
        isMovable = false
        // Buttons are placed inside the content table, so the dialog's own button row is cleared.
        buttonTable.clearChildren()
    }

    /**
     * An end time of 0 counts as not expired. Otherwise the item is expired once the wall clock
     * reaches chargeEndMs: with chargeEndMs 1000 and the current time 1000, it is already expired.
     */
    private fun isArtifactExpired(art: Impl.Artifact): Boolean {
        if (art.chargeEndMs == 0L) return false
        return System.currentTimeMillis() >= art.chargeEndMs
    }

    private fun isArtifact(item: Impl) = item is Impl.Artifact
    /**
     * Mgla is recognised only by its template type string, whatever its class.
     */
    private fun isMgla(item: Impl) = item.template.typeItem == "art_mgla"

    /**
     * Mgla and expired artifacts show at full colour. Artifacts still holding a charge get the
     * muted tint and everything else is dimmed. The Mgla check comes first, so an artifact whose
     * type is Mgla is shown as Mgla.
     */
    private fun applyChargeListIconTint(img: Image, item: Impl) {
        when {
            isMgla(item) -> img.color = Color.WHITE
            isArtifact(item) -> {
                val art = item as Impl.Artifact
                img.color = if (isArtifactExpired(art)) Color.WHITE else chargedArtifactTint
            }
            else -> img.color = dimColor
        }
    }

    /** Все предметы из инвентаря (items + equip + artifacts) без фильтрации. */
    private fun allInventoryItems(): List<Impl> {
        // If there is no hero or no inventory, the list is empty, so the grid has no cells.
        val hero = gameState.hero ?: return emptyList()
        val inv = hero.inventory ?: return emptyList()
        // Order is bag items, equipped items, then artifact slots 1 to 4, skipping empty artifact
        // slots. This order decides where each item sits in the grid.
        return buildList {
            inv.items.forEach { add(it) }
            inv.equip.forEach { add(it) }
            inv.artifact1?.let { add(it) }
            inv.artifact2?.let { add(it) }
            inv.artifact3?.let { add(it) }
            inv.artifact4?.let { add(it) }
        }
    }

    /**
     * Ids of slotted items, used to hide those items from the grid while they sit in a slot.
     */
    private fun idsInSlots(): Set<Int> =
        ingredientSlots.mapNotNull { it?.id }.toSet()

    private fun refreshInventoryBlock() {
        // Returns without doing anything until buildContent has created the scroll pane. The grid
        // is rebuilt into the pane's existing table, so the scroll widget itself is kept.
        val table = inventoryScroll?.widget as? Table ?: return
        val inSlots = idsInSlots()
        val allItems = allInventoryItems().filter { it.id !in inSlots }
        table.clearChildren()
        // Eight cells per row: after index 7 ((7+1) % 8 == 0) a new row starts, so the ninth item
        // opens row two.
        val cols = 8
        allItems.forEachIndexed { index, item ->
            val cell = Table().apply {
                setSize(CELL, CELL)
                background = DrawUtils.generateDrawableColor(stalkerCell)
            }
            val img = Image(ItemsRepo.getImage(item.template.typeItem).drawable).apply {
                setSize(CELL - PAD * 2f, CELL - PAD * 2f)
                setPosition(PAD, PAD)
            }
            cell.addActor(img)
            // Charged artifacts are clickable too. They can be slotted, but refreshResultAndButton
            // keeps the button disabled for them.
            val canClick = isArtifact(item) || isMgla(item)
            applyChargeListIconTint(img, item)
            if (canClick) {
                cell.addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent, x: Float, y: Float) {
                        addToSlot(item)
                        super.clicked(event, x, y)
                    }
                })
            }
            // Each cell is 48 units with 2 units of padding; the icon inside is 44 units, inset by
            // PAD.
            table.add(cell).size(CELL).pad(PAD)
            if ((index + 1) % cols == 0) table.row()
        }
    }

    private fun addToSlot(item: Impl) {
        // An item already in a slot is ignored, so the same id can never fill both slots.
        if (ingredientSlots.any { it?.id == item.id }) return
        val idx = ingredientSlots.indexOfFirst { it == null }
        // Все слоты заняты
        if (idx < 0) return
        ingredientSlots[idx] = item
        val first = ingredientSlots[0]
        val second = ingredientSlots[1]
        // If Mgla was picked first it lands in slot 0, and the artifact picked next lands in slot
        // 1. The swap then puts the artifact in 0 and the Mgla in 1, which is what charging reads.
        // Two Mgla items are not swapped.
        if (first != null && second != null && isMgla(first) && !isMgla(second)) {
            ingredientSlots[0] = second
            ingredientSlots[1] = first
            refreshSlotActor(0)
            refreshSlotActor(1)
        } else {
            refreshSlotActor(idx)
        }
        // Removes the newly slotted item from the grid on the next act().
        inventoryDirty = true
        refreshResultAndButton()
    }

    private fun refreshSlotActor(idx: Int) {
        // Does nothing before buildContent. An empty slot is left with no icon.
        val slot = slotActors[idx] ?: return
        slot.clearChildren()
        ingredientSlots[idx]?.let { item ->
            val img = Image(ItemsRepo.getImage(item.template.typeItem).drawable).apply {
                setSize(CELL - PAD * 2f, CELL - PAD * 2f)
                setPosition(PAD, PAD)
            }
            slot.addActor(img)
        }
    }

    private fun refreshResultAndButton() {
        // Any earlier preview and percentage are removed before the new state is checked.
        resultSlot?.clearChildren()
        // Slot 0 is read only as the artifact and slot 1 only as the Mgla. addToSlot moves the
        // Mgla to slot 1 when it was put in before the artifact.
        val art = ingredientSlots[0] as? Impl.Artifact
        val mgla = ingredientSlots[1]
        val hasMgla = mgla != null && mgla.template.typeItem == "art_mgla"
        // Кнопка становится активной только когда истёкший артефакт + мгла в слотах
        val canCharge = art != null && isArtifactExpired(art) && hasMgla
        if (canCharge) {
            // при активной кнопке в слоте отображаем как выглядит артефакт и шанс получения нового заряда 100%
            val preview = Image(ItemsRepo.getImage(art!!.template.typeItem).drawable).apply {
                setSize(CELL - PAD * 2f, CELL - PAD * 2f)
                setPosition(PAD, PAD)
            }
            resultSlot!!.addActor(preview)
            val percentLabel = Label("100%", skin).apply {
                setFontScale(0.9f)
                color = Color(0.4f, 0.95f, 0.4f, 1f)
                setPosition(PAD + 18f, PAD)
            }
            resultSlot!!.addActor(percentLabel)
            // A valid recipe still keeps the button disabled while a charge is running.
            chargeButton?.isDisabled = isInProgress
        } else {
            chargeButton?.isDisabled = true
        }
        // Status text is cleared only when no charge is running. Callers that set a result message
        // do so after calling this, so their text stays.
        if (!isInProgress) statusLabel?.setText("")
    }

    private fun buildContent(): Table {
        val main = Table()
        main.background = DrawUtils.generateDrawableColor(stalkerBg)
        main.pad(12f)

        // Without a hero or inventory the content is only a background. The slot, result and
        // button fields are then left as they were.
        val hero = gameState.hero ?: return main
        val inv = hero.inventory ?: return main

        // show() clears the slots before building, so on first build the set is empty and every
        // item is listed.
        val inSlots = idsInSlots()
        val allItems = allInventoryItems().filter { it.id !in inSlots }

        // ScrollPane со списком инвентаря
        val invTable = Table()
        val cols = 8
        allItems.forEachIndexed { index, item ->
            val cell = Table().apply {
                setSize(CELL, CELL)
                background = DrawUtils.generateDrawableColor(stalkerCell)
            }
            val img = Image(ItemsRepo.getImage(item.template.typeItem).drawable).apply {
                setSize(CELL - PAD * 2f, CELL - PAD * 2f)
                setPosition(PAD, PAD)
            }
            cell.addActor(img)
            val canClick = isArtifact(item) || isMgla(item)
            applyChargeListIconTint(img, item)
            if (canClick) {
                cell.addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent, x: Float, y: Float) {
                        addToSlot(item)
                        super.clicked(event, x, y)
                    }
                })
            }
            invTable.add(cell).size(CELL).pad(PAD)
            if ((index + 1) % cols == 0) invTable.row()
        }
        val invScroll = ScrollPane(invTable, skin).apply {
            // Only vertical scrolling is enabled, and the eight-column grid sets the width.
            setScrollingDisabled(true, false)
            setFadeScrollBars(false)
            setOverscroll(false, false)
        }
        // Kept so refreshInventoryBlock can rebuild the grid in place later.
        inventoryScroll = invScroll

        // 2 слота
        val slotsRow = Table()
        repeat(CHARGE_SLOTS) { idx ->
            val slotCell = Table().apply {
                setSize(CELL, CELL)
                background = DrawUtils.generateDrawableColor(stalkerCell)
            }
            val idx1 = idx
            slotCell.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent, x: Float, y: Float) {
                    // Clicking a slot empties it unless a charge is running. Marking the inventory
                    // dirty puts the item back in the list on the next act.
                    if (isInProgress) return
                    ingredientSlots[idx1] = null
                    refreshSlotActor(idx1)
                    inventoryDirty = true
                    refreshResultAndButton()
                    super.clicked(event, x, y)
                }
            })
            slotActors[idx] = slotCell
            slotsRow.add(slotCell).size(CELL).pad(PAD)
        }
        slotsRow.add(Label(" = ", skin).apply { setFontScale(1.4f); color = Color(0.85f, 0.82f, 0.75f, 1f) }).pad(8f)
        val resultSlotTable = Table().apply {
            setSize(CELL, CELL)
            background = DrawUtils.generateDrawableColor(stalkerCell)
        }
        resultSlot = resultSlotTable
        slotsRow.add(resultSlotTable).size(CELL).pad(PAD)

        // Описание
        main.add(Label("Артефакт с истёкшим зарядом + 1 Мгла. Результат: тот же артефакт заряженный. Шанс 100%.", skin).apply {
            setWrap(true)
        }).left().width(400f).row()

        // The list grows between 100 and 160 units tall and scrolls beyond that.
        main.add(invScroll).minHeight(100f).maxHeight(160f).fill().expand().padBottom(4f).row()
        main.add(Image(DrawUtils.generateDrawableColor(Color(0.22f, 0.2f, 0.18f, 1f))))
            .growX().height(2f).padTop(6f).padBottom(6f).row()

        main.add(slotsRow).center().padBottom(8f).row()

        // Статус-лейбл виден всегда, стартует пустым.
        val statusLabel = Label("", skin).apply {
            setAlignment(Align.center)
            setFontScale(1.25f)
            setWrap(true)
        }
        this.statusLabel = statusLabel
        val statusCell = Table().apply {
            background = DrawUtils.generateDrawableColor(Color(0.12f, 0.11f, 0.1f, 0.95f))
            pad(10f, 16f, 10f, 16f)
            add(statusLabel).growX().center()
        }
        main.add(statusCell).growX().minHeight(44f).padBottom(4f).row()

        // Прогресс-бар — при старте заряда показываем; тёмный фон и синее наполнение.
        val progressStyle = ProgressBar.ProgressBarStyle().apply {
            background = DrawUtils.generateDrawableColor(Color(0.2f, 0.2f, 0.2f, 0.9f))
            knobBefore = DrawUtils.generateDrawableColor(Color(0.4f, 0.7f, 0.95f, 0.95f))
        }
        // The bar runs from 0 to 1 and shows elapsed time as a fraction of CHARGE_DURATION.
        val progressBarActor = ProgressBar(0f, 1f, 0.01f, false, progressStyle).apply { setSize(280f, 24f) }
        this.progressBar = progressBarActor
        val progressWidgetTable = Table().apply {
            add(progressBarActor).width(280f).height(24f)
            // Hidden until startCharge makes it visible.
            isVisible = false
        }
        this.progressWidget = progressWidgetTable
        main.add(progressWidgetTable).center().padBottom(8f).row()

        // Кнопки: Закрыть + Зарядить в отдельной таблице
        val closeBtn = TextButton("Закрыть", skin).apply {
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent, x: Float, y: Float) {
                    this@ChargeDialog.hide()
                    super.clicked(event, x, y)
                }
            })
        }
        val chargeBtn = TextButton("Зарядить", skin).apply {
            // Starts disabled; refreshResultAndButton enables it only for an expired artifact plus
            // Mgla.
            isDisabled = true
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent, x: Float, y: Float) {
                    startCharge()
                    super.clicked(event, x, y)
                }
            })
        }
        chargeButton = chargeBtn
        main.add(Table().apply {
            add(closeBtn).padRight(12f)
            add(chargeBtn)
        }).center()

        return main
    }

    private fun startCharge() {
        // The recipe is checked again here, so a stale click cannot start an invalid charge.
        val art = ingredientSlots[0] as? Impl.Artifact ?: return
        val mgla = ingredientSlots[1] ?: return
        if (!isArtifactExpired(art) || mgla.template.typeItem != "art_mgla") return
        // Needs the hero's Player object to record the starting position. Without it, or without a
        // hero (the id then becomes -1), nothing starts.
        val pl = gameState.remoteObjectProcessor.getObject(gameState.hero?.playerId ?: -1) as? Player ?: return
        progressStartX = pl.x
        progressStartY = pl.y
        progressAcc = 0f
        // The flag is reset here so that each new charge may send its own request.
        chargeRequestSent = false
        isInProgress = true
        progressWidget?.isVisible = true
        progressBar?.setValue(0f)
        chargeButton?.isDisabled = true
        statusLabel?.setText("Идет заряд")
        statusLabel?.color = Color.WHITE
    }

    private fun finishChargeSuccess() {
        // После успешного заряда слоты очищаются
        progressWidget?.isVisible = false
        isInProgress = false
        // Both slots are emptied and the grid is marked for a rebuild on success. On failure the
        // slots are kept.
        ingredientSlots.indices.forEach { ingredientSlots[it] = null; refreshSlotActor(it) }
        inventoryDirty = true
        refreshResultAndButton()
        // Set after refreshResultAndButton, which would clear the text if it came later.
        statusLabel?.setText("Заряд прошёл успешно")
        statusLabel?.color = Color(0.35f, 0.95f, 0.35f, 1f)
    }

    private fun finishChargeFail(msg: String) {
        progressWidget?.isVisible = false
        isInProgress = false
        // The slots stay filled, so the button can become active again for a retry.
        refreshResultAndButton()
        statusLabel?.setText(msg)
        statusLabel?.color = Color(0.95f, 0.3f, 0.25f, 1f)
    }

    private fun cancelProgress() {
        progressWidget?.isVisible = false
        isInProgress = false
        refreshResultAndButton()
        statusLabel?.setText("Заряд прерван (движение)")
        statusLabel?.color = Color(0.9f, 0.7f, 0.2f, 1f)
    }

    override fun show(stage: Stage?): Dialog? {
        // Slots are cleared before the content is rebuilt, so every show starts empty and lists
        // the whole inventory.
        ingredientSlots.indices.forEach { ingredientSlots[it] = null }
        contentTable.clearChildren()
        contentTable.add(buildContent()).fill().expand()
        // Sizes the dialog to the new content before showing it.
        pack()
        ingredientSlots.indices.forEach { refreshSlotActor(it) }
        refreshResultAndButton()
        progressWidget?.isVisible = false
        isInProgress = false
        return super.show(stage)
    }

    /** Обновляет инвентарь и ведёт прогресс заряда; перемещение игрока прерывает заряд. */
    override fun act(delta: Float) {
        // The grid is rebuilt only while the dialog is on a stage, and at most once per frame.
        if (stage != null && inventoryDirty) {
            refreshInventoryBlock()
            inventoryDirty = false
        }
        if (isInProgress) {
            // Without a hero, progress simply pauses; it is not cancelled.
            val hero = gameState.hero ?: run { super.act(delta); return }
            val pl = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player
            // A move of more than 8 units from the start cancels the charge. For example dx 6 and
            // dy 6 give about 8.49, which cancels. A missing Player does not cancel.
            if (pl != null && hypot((pl.x - progressStartX).toDouble(), (pl.y - progressStartY).toDouble()).toFloat() > 8f) {
                cancelProgress()
                super.act(delta)
                return
            }
            progressAcc += delta
            // Example: after 2.5 seconds the bar shows 2.5 / 5 = 0.5.
            progressBar?.setValue((progressAcc / CHARGE_DURATION).coerceIn(0f, 1f))
            if (progressAcc >= CHARGE_DURATION && !chargeRequestSent) {
                chargeRequestSent = true
                val art = ingredientSlots[0] as? Impl.Artifact
                val mgla = ingredientSlots[1]
                if (art != null && mgla != null) {
                    // The response may arrive off the render thread, so it is posted to the render
                    // thread before the UI is changed.
                    hero.artifactCharge(art.id, mgla.id) { response ->
                        Gdx.app.postRunnable {
                            // Any response other than SUCCESS, including a different type, counts
                            // as a failure.
                            if (response is ArtifactChargeResponseBin && response == ArtifactChargeResponseBin.SUCCESS) {
                                finishChargeSuccess()
                            } else {
                                finishChargeFail("Заряд неудался")
                            }
                        }
                    }
                } else cancelProgress()
            }
        }
        super.act(delta)
    }

    companion object {
        private const val CHARGE_SLOTS = 2
        /**
         * CELL is the cell size and PAD the inset of icons within it. CHARGE_DURATION is in
         * seconds, because act() adds frame deltas to it.
         */
        private const val CELL = 48f
        private const val PAD = 2f
        private const val CHARGE_DURATION = 5f
    }
}
