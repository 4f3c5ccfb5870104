/*
 * Builds and runs the hero's backpack window. It has a panel of equipment slots at fixed
 * positions, a scrolling grid of backpack cells, a row of fast-use cells, and a footer showing
 * carried weight and the money and donat balances. show assembles the layout from the three setUp
 * blocks, then clamps the window to the stage and centres it. act rebuilds the blocks whenever the
 * hero's inventory value changes. Every filled cell opens the shared InventoryItemInfoDialog on
 * click; its use, drop, wear and take-off callbacks act on the Hero and then rerun the same
 * rebuild of items, wear, fast-use and weight.
 */
package com.belvofen.pzocore.ui.dialogs.inventory

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Action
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
import com.belvofen.pzocore.entities.Hero
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.ui.hud.Hud
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzocore.utils.ItemWeight
import com.belvofen.pzocore.utils.MobileUi
import com.belvofen.pzocore.utils.Sounds
import com.belvofen.pzoresources.items.Impl
import kotlin.math.min

/**
 * Modal, movable window of fixed size, titled with the backpack label. It reads the hero from
 * gameState and uses hud for messages, for the HUD fast-use bar and for the PDA donate tab.
 */
class InventoryDialog(
    val gameState: GameState,
    skin: Skin,
    val hud: Hud
) : ClosableDialog("Рюкзак", skin) {

    /**
     * Offsets of each equipment slot inside wearGroup, measured from the group's bottom-left
     * corner as scene2d places child actors. The negative y values place Boots, Artifact1 and
     * Artifact3 below that origin.
     */
    sealed class WearPos(val x: Int, val y: Int) {
        object Armor : WearPos(60, 20)
        object Gun : WearPos(110, 35)
        object Gloves : WearPos(10, 35)
        object Boots : WearPos(60, -25)
        object Artifact1 : WearPos(4, -50) //слот для артефакта
        object Artifact2 : WearPos(4, 104) //слот для артефакта
        object Artifact3 : WearPos(110, -50) //закрытый слот для артефакта
        object Artifact4 : WearPos(110, 104) //закрытый слот для артефакта

        companion object {
            /**
             * setUpWearBlock adds the cells in this order, so where two slots overlap, the later
             * one in the list draws on top.
             */
            fun getAll(): List<WearPos> = listOf(Armor, Gun, Gloves, Boots, Artifact1, Artifact2, Artifact3, Artifact4)
        }
    }

    /**
     * One-row strip of placeholder icons shown in empty equipment slots.
     */
    private val textureItemTemplates = Texture(Gdx.files.internal("ui/inventory.png"))
    private val moneyTexture = Texture("ui/money.png")
    private val donatTexture = Texture("ui/anomalite.png")
    /**
     * Cuts the strip into eight equal columns in a single row, so icons are read as [0][column].
     * setUpWearBlock uses columns 0 to 4, and column 4 serves every artifact slot.
     */
    private val textureRegionsItemTemplates = TextureRegion.split(
        textureItemTemplates,
        textureItemTemplates.width / 8,
        textureItemTemplates.height / 1
    )


    /**
     * A single detail dialog reused by every cell. Each click first calls setWindow with the
     * clicked item and its drawable, then show.
     */
    internal val itemInfoDialog: InventoryItemInfoDialog
    private val itemsTable: Table
    private val itemsScroll: ScrollPane
    private val weightLabel: Label
    private val weightBar: ProgressBar
    private val weightPanel: Table
    private val wearGroup: Group
    private val fastUseTable: Table
    /**
     * Inventory value that act compares with the hero's current one. It is set in init and updated
     * in act whenever the two differ.
     */
    var beforeState: Hero.Inventory? = null
    /**
     * These labels stay null until the first show creates them, so refreshMoneyDonatHeader changes
     * nothing before that.
     */
    private var headerMoneyLabel: Label? = null
    private var headerDonatLabel: Label? = null

    /** Подтягивает в шапке окна актуальные рубли/донат (например после показа). */
    fun refreshMoneyDonatHeader() {
        // With no hero loaded it returns and leaves both labels as they are.
        val h = gameState.hero ?: return
        headerMoneyLabel?.setText(h.money.toString())
        headerDonatLabel?.setText(h.donatMoney.toString())
    }

    init {
        setModal(true)
        setMovable(true)
        setResizable(false)
        setTransform(true)
        setClip(true)
        // Removes the listeners attached to buttonTable. show also clears that table's children,
        // so the dialog has no button row.
        this.buttonTable.listeners.forEach {
            this.buttonTable.removeListener(it)
        }

        // Each callback returns true after the hero's inventory changed and the four blocks were
        // rebuilt. It returns false when the action was refused after a HUD message.
        itemInfoDialog = InventoryItemInfoDialog(
            skin,
            this.gameState,
            this.hud,
            onUseButton = { item ->
                val hero = this.gameState.hero!!
                hero.useItem(item.id)
                setUpItemsBlock()
                setUpWearBlock()
                setUpFastUseBlock()
                updateWeightDisplay()
                true
            },
            onDropButton = { item ->
                // выбросить
                val hero = this.gameState.hero!!
                hero.dropItem(item.id)
                setUpItemsBlock()
                setUpWearBlock()
                setUpFastUseBlock()
                updateWeightDisplay()
                true
            },
            onTakeOffButton = { item ->
                // снять
                val hero = this.gameState.hero!!
                if (hero.inventory.items.size < hero.inventory.itemSlots) {
                    // Taking an item off needs a free backpack cell. With itemSlots 12 and 12
                    // items held, the else branch shows a message and nothing moves.
                    hero.takeOffItem(item.id)
                    setUpItemsBlock()
                    setUpWearBlock()
                    setUpFastUseBlock()
                    updateWeightDisplay()
                    true
                } else {
                    this.hud.showMessage("нет места")
                    false
                }
            },
            onWearButton = { item ->
                //одеть...
                val hero = gameState.hero ?: return@InventoryItemInfoDialog false
                val needSkillForArtifacts = (item is Impl.Artifact)
                // Проверяем возможность надеть предмет
                if (item is Impl.Weapon || item is Impl.Armor || item is Impl.Artifact) {
                    // The artifact limit depends on how many of the four artifact fields are
                    // filled. With two worn, a third is refused unless skill 31 is known. With
                    // three worn, skill 32 is also needed. Zero or one worn artifact never needs a
                    // skill.
                    if (needSkillForArtifacts) {
                        val on = listOf(
                            hero.inventory.artifact1,
                            hero.inventory.artifact2,
                            hero.inventory.artifact3,
                            hero.inventory.artifact4
                        ).count { it != null }
                        // 31 и 32 — навыки дополнительных слотов артефактов
                        if (on >= 2 && !hero.skills.contains(31)) {
                            this.hud.showMessage("Недостаточный навык")
                            return@InventoryItemInfoDialog false
                        }
                        if (on >= 3 && !hero.skills.contains(32)) {
                            this.hud.showMessage("Недостаточный навык")
                            return@InventoryItemInfoDialog false
                        }
                    }
                    // Weapons, armor and artifacts go straight to hero.wearItem with no free-slot
                    // check here, so any swap of an occupied slot happens inside wearItem.
                    hero.wearItem(item)
                    setUpItemsBlock()
                    setUpWearBlock()
                    setUpFastUseBlock()
                    updateWeightDisplay()
                    true
                } else {
                    // Если это не надеваемый предмет, проверяем fastUse слоты
                    if (hero.inventory.equip.size < hero.inventory.fastUseSlots) {
                        // Any other item goes to the fast-use list, but only while equip holds
                        // fewer entries than fastUseSlots. For example, 3 of 4 is accepted and 4
                        // of 4 is refused.
                        hero.wearItem(item)
                        setUpItemsBlock()
                        setUpWearBlock()
                        setUpFastUseBlock()
                        updateWeightDisplay()
                        true
                    } else {
                        this.hud.showMessage("все слоты заняты")
                        false
                    }
                }
            },
            onInventoryRefresh = {
                setUpItemsBlock()
                setUpWearBlock()
                setUpFastUseBlock()
                updateWeightDisplay()
            }
        )
        // Top-aligned backpack grid. Its dark gray background shows through wherever the cells do
        // not cover it.
        itemsTable = Table().apply {
            top()
            this.pad(0f)
            background = DrawUtils.generateDrawableColor(Color.DARK_GRAY)
        }

        // Scrolls vertically only, keeps the bars always visible, turns off overscroll bounce and
        // clamps, so the grid cannot be dragged past its ends.
        itemsScroll = ScrollPane(itemsTable, skin).apply {
            setScrollingDisabled(true, false)
            setFadeScrollBars(false)
            setScrollbarsOnTop(true)
            setOverscroll(false, false)
            setClamp(true)
        }

        // The starting text and the 0..48 bar range match the base capacity. updateWeightDisplay
        // replaces both on every refresh.
        weightLabel = Label("0 / 48 кг", skin).apply {
            setFontScale(0.72f)
            setColor(Color(0.9f, 0.9f, 0.85f, 1f))
        }
        weightBar = ProgressBar(
            0f,
            48f,
            0.1f,
            false,
            ProgressBar.ProgressBarStyle().apply {
                // Green fill for the part below the value. updateWeightDisplay swaps it for yellow
                // or red once the load goes over the limit.
                background = DrawUtils.generateDrawableColor(Color(0.15f, 0.15f, 0.18f, 0.95f))
                knobBefore = DrawUtils.generateDrawableColor(Color(0.35f, 0.7f, 0.35f, 0.95f))
            }
        ).apply {
            setSize(100f, 10f)
        }
        // Two rows: the weight text above a bar 110 units wide.
        weightPanel = Table().apply {
            background = DrawUtils.generateDrawableColor(Color(0.12f, 0.12f, 0.14f, 0.92f))
            pad(3f, 5f, 3f, 5f)
            add(weightLabel).left().padBottom(2f).row()
            add(weightBar).width(110f).height(10f).left()
        }

        // Given its fixed 150 by 150 size each time setUpWearBlock runs.
        wearGroup = Group()

        fastUseTable = Table().apply {
            top()
            this.pad(0f)
            background = DrawUtils.generateDrawableColor(Color.DARK_GRAY)
        }

        // Seeds the comparison, so the first act does not rebuild unless the inventory changed
        // after construction.
        beforeState = this.gameState.hero?.inventory
    }

    /**
     * Rebuilds all four blocks when the stored inventory and the hero's current one differ by !=,
     * which includes the hero being replaced. If the hero becomes null, the setUp methods return
     * early and the old cells stay on screen, but the weight resets to 0 of 48.
     */
    override fun act(delta: Float) {
        if (beforeState != gameState.hero?.inventory) {
            beforeState = gameState.hero?.inventory
            setUpItemsBlock()
            setUpWearBlock()
            setUpFastUseBlock()
            updateWeightDisplay()
        }
        // Runs the info dialog's actions only while it is not on a stage; while it is on a stage,
        // that stage runs them.
        if (itemInfoDialog.stage == null) itemInfoDialog.act(delta)
        super.act(delta)
    }

    /**
     * Adds ItemWeight.getWeightKg for every backpack item and every fast-use equip entry. Worn
     * fields such as armor and gun are in neither list, so they add nothing. With no hero the
     * result is 0.
     */
    private fun carryWeightKg(): Float {
        val hero = gameState.hero ?: return 0f
        var sum = 0f
        for (i in 0 until hero.inventory.items.size) sum += ItemWeight.getWeightKg(hero.inventory.items[i])
        for (i in 0 until hero.inventory.equip.size) sum += ItemWeight.getWeightKg(hero.inventory.equip[i])
        return sum
    }

    /**
     * Base capacity is 48 kg, plus 5 for skill 33 and 10 for skill 34. The bonuses stack, so a
     * hero with both can carry 63 kg. With no hero the base 48 is returned.
     */
    private fun maxCarryKg(): Float {
        val hero = gameState.hero ?: return 48f
        var max = 48f

        // Навыки 33 и 34: добавочный вес
        if (hero.skills.contains(33)) {
            max += 5f
        }
        if (hero.skills.contains(34)) {
            max += 10f
        }

        return max
    }

    private fun updateWeightDisplay() {
        val kg = carryWeightKg()
        val maxKg = maxCarryKg()
        // String.format uses the default locale. For example, 12.345 kg of 53 shows one decimal,
        // 12.3 or 12,3 depending on locale, and a whole 53.
        weightLabel.setText("Вес: ${String.format("%.1f", kg)} / ${String.format("%.0f", maxKg)} кг")
        weightBar.setRange(0f, maxKg)
        // Clamping keeps the bar full instead of overflowing once the load passes the limit.
        weightBar.value = kg.coerceIn(0f, maxKg)
        // The colour bands start above the limit, not at it. With a 48 kg limit the bar stays
        // green below 58 kg, is yellow from 58 and red from 68.
        val fillColor = when {
            kg >= maxKg + 20f -> Color(0.85f, 0.25f, 0.2f, 0.95f)
            kg >= maxKg + 10f -> Color(0.9f, 0.75f, 0.2f, 0.95f)
            else -> Color(0.35f, 0.7f, 0.35f, 0.95f)
        }
        // A new drawable is generated for the knob on every refresh.
        weightBar.style.knobBefore =
            DrawUtils.generateDrawableColor(fillColor)
    }

    /**
     * Rebuilds the whole content on every call, sizes the dialog to it, lets Dialog.show add the
     * dialog to the stage, then limits the size to the stage and centres it. It expects a hero:
     * the !! below throws if gameState.hero is null.
     */
    override fun show(stage: Stage?): Dialog? {
        Sounds.playOpenInventory()
        // Empties the button row, so only the content table remains below the title.
        buttonTable.clearChildren()

        // The blocks are filled before packing, so pack measures the real cells.
        setUpItemsBlock()
        setUpWearBlock()
        setUpFastUseBlock()

        // Блок денег и доната
        val hero = gameState.hero!!
        val moneyIcon = Image(moneyTexture).apply { setSize(16f, 16f) }
        // Starts from the current balances and keeps references to the labels, so
        // refreshMoneyDonatHeader can update them later without rebuilding the window.
        val moneyLabel = Label(hero.money.toString(), skin)
        headerMoneyLabel = moneyLabel
        val moneyRow = Table().apply {
            add(moneyIcon).size(16f, 16f).padRight(4f)
            add(moneyLabel)
        }
        val donatIcon = Image(donatTexture).apply { setSize(16f, 16f) }
        val donatLabel = Label(hero.donatMoney.toString(), skin)
        headerDonatLabel = donatLabel
        // Opens the PDA donate tab on the HUD's stage, not on this dialog's stage.
        val donatPlusBtn = TextButton("+", skin).apply {
            setSize(20f, 20f)
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    this@InventoryDialog.hud.pdaDialog.showDonateTab(this@InventoryDialog.hud.stage)
                }
            })
        }
        val donatRow = Table().apply {
            add(donatIcon).size(16f, 16f).padRight(4f)
            add(donatLabel).padRight(4f)
            add(donatPlusBtn).size(20f, 20f)
        }
        val moneyInner = Table().apply {
            align(Align.right)
            add(moneyRow).right()
            row()
            add(donatRow).right().padTop(2f)
        }
        val moneyPanel = Table().apply {
            background = DrawUtils.generateDrawableColor(Color(0.12f, 0.12f, 0.14f, 0.92f))
            pad(3f, 5f, 3f, 5f)
            add(moneyInner).right()
        }

        val wearTitle = Label("Экипировано:", skin)
        val itemsTitle = Label("В рюкзаке:", skin)
        val dividerColor = Color(0.32f, 0.32f, 0.29f, 1f)

        // The scroll viewport is 6 columns by 5 rows of cells. With a 40-unit cell it is 240 by
        // 200, and further rows scroll.
        val visibleW = ITEMS_COLS * CELL_SIZE
        val visibleH = VISIBLE_ROWS * CELL_SIZE

        // Four units taller than a cell, so the weight and money panels line up with the fast-use
        // row beside them.
        val controlsRowHeight = CELL_SIZE + 4f
        val weightMoneyRow = Table().apply {
            add(weightPanel).height(controlsRowHeight).top()
            add(moneyPanel).padLeft(2f).height(controlsRowHeight).top()
        }

        // Three-column grid: the wear side, a 2-unit divider, then the backpack side. The first
        // row holds the titles, the second the wear group and the scroll pane, the third the
        // fast-use cells and the weight and money row. growY makes each divider fill its row's
        // height.
        val table = Table().apply {
            setTransform(true)
            setClip(true)

            // Заголовки: "Экипировано" только над wearGroup, "В рюкзаке" только над itemsTable.
            add(wearTitle).pad(0f, 0f, 1f, 2f).top().left()
            add(Image(DrawUtils.generateDrawableColor(dividerColor))).width(2f).growY()
            add(itemsTitle).pad(0f, 2f, 1f, 2f).top().left()
            row()

            // wearGroup — под "Экипировано"
            add(wearGroup).pad(0f, 0f, 1f, 0f).fill(true, true).top()
            add(Image(DrawUtils.generateDrawableColor(dividerColor))).width(2f).growY().pad(0f, 2f, 0f, 2f)

            // Рюкзак — под "В рюкзаке"
            add(itemsScroll)
                .width(visibleW)
                .height(visibleH)
                .pad(2f, 0f, 1f, 2f)
                .top()
            row()

            // Быстрое использование и панель веса/денег
            add(fastUseTable).pad(0f, 2f, 1f, 0f).fill(false, true).top()
            add(Image(DrawUtils.generateDrawableColor(dividerColor))).width(2f).growY()
            add(weightMoneyRow).pad(0f, 2f, 1f, 2f).top()
        }
        // Clearing first stops repeated show calls from stacking a second table under the first.
        contentTable.clear()
        contentTable.clearChildren()
        contentTable.add(table).pad(4f, 2f, 4f, 6f).fill(true, true).expand(true, true).align(Align.top)

        // Авто-размеры под контент (но с клампом под экран)
        updateWeightDisplay()
        contentTable.pack()
        pack()
        // This packed size is read before super.show, and the size and position set later are
        // based on it.
        val packedW = this.width
        val packedH = this.height

        val r = super.show(stage)

        // После show() подгоняем размер и позицию под сцену.
        if (stage != null) {
            // Example: on an 800 by 480 stage the limits are 720 and 456. A packed 500 by 450
            // dialog becomes 540 wide, but its height is capped at 456 instead of 490. Neither
            // limit goes below 200.
            val maxW = min(720f, stage.width - 24f).coerceAtLeast(200f)
            val maxH = min(520f, stage.height - 24f).coerceAtLeast(200f)
            val targetW = (packedW + 40f).coerceAtMost(maxW)
            val targetH = (packedH + 40f).coerceAtMost(maxH)
            this.setSize(targetW, targetH)
            // Centres again, because the size changed after super.show placed the dialog.
            this.setPosition((stage.width - this.width) / 2f, (stage.height - this.height) / 2f)
        }

        return r
    }

    override fun hide(action: Action?) {
        // Plays the close sound before the base hide starts its action.
        Sounds.playCloseInventory()
        super.hide(action)
    }

    /**
     * Adds the equip items in order, then empty cells up to fastUseSlots. If equip already holds
     * that many or more, the padding range is empty and nothing is added.
     */
    fun setUpFastUseBlock() {
        val hero = gameState.hero ?: return
        fastUseTable.clear()

        // Рендерим айтемы из equip
        for (item in hero.inventory.equip) {
            // The cells sit with no padding, so they touch.
            fastUseTable.add(createFastCell(item)).size(CELL_SIZE, CELL_SIZE).pad(0f)
        }

        // Заполняем оставшиеся пустые слоты
        for (i in hero.inventory.equip.size until (hero.inventory.fastUseSlots)) {
            fastUseTable.add(createFastCell(null)).size(CELL_SIZE, CELL_SIZE).pad(0f)
        }

        // Packs the table to its cells, then has the HUD rebuild its own fast-use bar, so both
        // show the same list after any change made here.
        fastUseTable.pack()
        // Обновляем быстрые слоты в HUD
        hud.setUpFastUseBlock()
    }

    /**
     * Builds one equipment cell: a dark gray border square, an inner square that is black, or a
     * lighter gray when locked, and the icon inset by CELL_PAD. The group is placed at the slot's
     * WearPos offsets.
     */
    private fun setWearCell(
        wearPos: WearPos,
        img: Image,
        item: Impl?,
        locked: Boolean = false
    ): Group {
        val gr = Group().apply {
            setSize(CELL_SIZE, CELL_SIZE)
            setPosition(wearPos.x.toFloat(), wearPos.y.toFloat())
        }
        gr.addActor(Image(DrawUtils.generateDrawableColor(Color.DARK_GRAY)).apply {
            setPosition(0f, 0f)
            setSize(CELL_SIZE, CELL_SIZE)
        })
        gr.addActor(Image(DrawUtils.generateDrawableColor(if (locked) Color(0.12f, 0.12f, 0.12f, 1f) else Color.BLACK)).apply {
            setPosition(1f, 1f)
            setSize(CELL_SIZE - 2f, CELL_SIZE - 2f)
        })
        img.setSize(ICON_SIZE, ICON_SIZE)
        img.setPosition(CELL_PAD, CELL_PAD)
        // Mutates the Image passed in, dimming it to gray for locked slots.
        if (locked) img.setColor(Color(0.45f, 0.45f, 0.45f, 1f))
        // Only filled slots respond to clicks; placeholders do nothing. The stage is read from img
        // at click time, so the detail dialog opens on whatever stage holds the cell.
        if (item != null) {
            img.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent, x: Float, y: Float) {
                    itemInfoDialog.setWindow(item, img.drawable)
                    itemInfoDialog.show(img.stage)
                    super.clicked(event, x, y)
                }
            })
        }
        gr.addActor(img)

        return gr
    }

    fun setUpWearBlock() {
        val hero = gameState.hero ?: return
        // clear removes the previous cells together with their click listeners before the new ones
        // are added.
        wearGroup.clear()
        // Фиксированный размер контейнера; слоты расставляются абсолютно по координатам WearPos.
        wearGroup.height = 150f
        wearGroup.width = 150f

        // For each slot, the worn item's image is used when the field is set; otherwise the
        // placeholder column from the icon strip is used.
        WearPos.getAll().forEach { pos ->
            when (pos) {
                is WearPos.Armor -> {
                    if (hero.inventory.armor != null) {
                        val img =
                            ItemsRepo.getImage(hero.inventory.armor!!.template.typeItem)
                        wearGroup.addActor(setWearCell(pos, img, hero.inventory.armor))
                    } else {
                        // Armor uses strip column 0, gloves 1, boots 2 and the gun 3.
                        val icon = textureRegionsItemTemplates[0][0]
                        wearGroup.addActor(setWearCell(pos, Image(icon), null))
                    }
                }

                is WearPos.Gun -> {
                    if (hero.inventory.gun != null) {
                        val img = ItemsRepo.getImage(hero.inventory.gun!!.template.typeItem)
                        wearGroup.addActor(setWearCell(pos, img, hero.inventory.gun))
                    } else {
                        val icon = textureRegionsItemTemplates[0][3]
                        wearGroup.addActor(setWearCell(pos, Image(icon), null))
                    }
                }

                is WearPos.Boots -> {
                    if (hero.inventory.boots != null) {
                        val img =
                            ItemsRepo.getImage(hero.inventory.boots!!.template.typeItem)
                        wearGroup.addActor(setWearCell(pos, img, hero.inventory.boots))
                    } else {
                        val icon = textureRegionsItemTemplates[0][2]
                        wearGroup.addActor(setWearCell(pos, Image(icon), null))
                    }
                }

                is WearPos.Gloves -> {
                    if (hero.inventory.gloves != null) {
                        val img =
                            ItemsRepo.getImage(hero.inventory.gloves!!.template.typeItem)
                        wearGroup.addActor(setWearCell(pos, img, hero.inventory.gloves))
                    } else {
                        val icon = textureRegionsItemTemplates[0][1]
                        wearGroup.addActor(setWearCell(pos, Image(icon), null))
                    }
                }

                is WearPos.Artifact1 -> {
                    // Artifact slots wrap the repo image's drawable in a new Image instead of
                    // passing the repo's Image in.
                    if (hero.inventory.artifact1 != null) {
                        val icon =
                            ItemsRepo.getImage(hero.inventory.artifact1!!.template.typeItem)
                        wearGroup.addActor(
                            setWearCell(
                                pos,
                                Image(icon.drawable),
                                hero.inventory.artifact1
                            )
                        )
                    } else {
                        val icon = textureRegionsItemTemplates[0][4]
                        wearGroup.addActor(setWearCell(pos, Image(icon), null))
                    }
                }

                is WearPos.Artifact2 -> {
                    if (hero.inventory.artifact2 != null) {
                        val icon =
                            ItemsRepo.getImage(hero.inventory.artifact2!!.template.typeItem)
                        wearGroup.addActor(
                            setWearCell(
                                pos,
                                Image(icon.drawable),
                                hero.inventory.artifact2
                            )
                        )
                    } else {
                        val icon = textureRegionsItemTemplates[0][4]
                        wearGroup.addActor(setWearCell(pos, Image(icon), null))
                    }
                }

                is WearPos.Artifact3 -> {
                    // Slot 3 is drawn dimmed while skill 31 is missing, and slot 4 while skill 32
                    // is missing. A worn artifact in a locked slot is still shown and still opens
                    // the detail dialog.
                    val locked = !hero.skills.contains(31)
                    if (hero.inventory.artifact3 != null) {
                        val icon =
                            ItemsRepo.getImage(hero.inventory.artifact3!!.template.typeItem)
                        wearGroup.addActor(
                            setWearCell(
                                pos,
                                Image(icon.drawable),
                                hero.inventory.artifact3,
                                locked
                            )
                        )
                    } else {
                        val icon = textureRegionsItemTemplates[0][4]
                        wearGroup.addActor(setWearCell(pos, Image(icon), null, locked))
                    }
                }

                is WearPos.Artifact4 -> {
                    val locked = !hero.skills.contains(32)
                    if (hero.inventory.artifact4 != null) {
                        val icon =
                            ItemsRepo.getImage(hero.inventory.artifact4!!.template.typeItem)
                        wearGroup.addActor(
                            setWearCell(
                                pos,
                                Image(icon.drawable),
                                hero.inventory.artifact4,
                                locked
                            )
                        )
                    } else {
                        val icon = textureRegionsItemTemplates[0][4]
                        wearGroup.addActor(setWearCell(pos, Image(icon), null, locked))
                    }
                }
            }
        }
    }

    /**
     * Draws exactly hero.inventory.itemSlots cells in rows of ITEMS_COLS, filled items first and
     * empty cells after. With no hero it returns before clearing the table.
     */
    fun setUpItemsBlock() {
        val hero = gameState.hero ?: return
        itemsTable.clear()

        // Рисуем сетку на 6 колонок; список прокручивается 5 видимыми рядами,
        // но логически слотов может быть больше.
        // Показываем ровно hero.inventory.itemSlots ячеек.
        val slots = hero.inventory.itemSlots
        val cols = ITEMS_COLS
        var count = 0

        // Items past itemSlots are not drawn at all. A row break follows every sixth cell.
        for (i in 0 until hero.inventory.items.size) {
            if (count >= slots) break
            val item = hero.inventory.items[i]
            itemsTable.add(createCell(item)).size(CELL_SIZE, CELL_SIZE)
            count++
            if (count % cols == 0) itemsTable.row()
        }
        // Пустые ячейки добавляем только если после заполнения ещё остались слоты.
        while (count < slots) {
            itemsTable.add(createCell(null)).size(CELL_SIZE, CELL_SIZE)
            count++
            if (count % cols == 0) itemsTable.row()
        }

        // Packs the table so the scroll pane gets the grid's full height as its scrollable extent.
        itemsTable.pack()
    }

    private fun createItemCell(
        item: Impl
    ): Group {
        val drawable = ItemsRepo.getImage(item.template.typeItem).drawable
        return Group().apply {
            setSize(CELL_SIZE, CELL_SIZE)
            addActor(
                Image(DrawUtils.generateDrawableColor(Color.BLACK)).apply {
                    setSize(CELL_SIZE, CELL_SIZE)
                }
            )
            addActor(
                Image(drawable).apply {
                    setSize(ICON_SIZE, ICON_SIZE)
                    setPosition((CELL_SIZE - ICON_SIZE) / 2f, (CELL_SIZE - ICON_SIZE) / 2f)
                }
            )
            if (item.count > 1 || item.template.typeItem == "device_mza" || item.template.typeItem == "device_mza_1" || item.template.typeItem == "device_mza_donat") {
                addActor(
                    Label(item.count.toString(), skin).apply {
                        setFontScale(0.55f)
                        setPosition(2f, 1f)
                        color = Color.WHITE
                    }
                )
            }
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent, x: Float, y: Float) {
                    itemInfoDialog.setWindow(item, drawable)
                    itemInfoDialog.show(this@InventoryDialog.stage)
                }
            })
        }
    }

    private fun createEmptyCell(): Group = Group().apply {
        setSize(CELL_SIZE, CELL_SIZE)
        addActor(
            Image(DrawUtils.generateDrawableColor(Color.BLACK)).apply {
                setSize(CELL_SIZE, CELL_SIZE)
            }
        )
    }


    private fun getMzaChargeText(item: Impl): String {
        // A Weapon shows its bullets value; any other item shows its count.
        return if (item is Impl.Weapon) item.bullets.toString() else item.count.toString()
    }

    /**
     * Border tiers by level: 4 or below stays dark gray like a normal cell, 5 to 7 is golden, and
     * 8 or above is red.
     */
    private fun lootMobBorderColor(level: Int) = when {
        level <= 0 -> Color.DARK_GRAY
        level <= 4 -> Color.DARK_GRAY // 1–4: без особой гаммы
        level <= 7 -> Color(0.92f, 0.78f, 0.18f, 1f) // 5–7: золотистый
        else -> Color(0.55f, 0.12f, 0.14f, 1f) // 8+: красный
    }

    /**
     * Same layering as createCell: a border square, a black inner square 1 unit smaller on each
     * side, the icon, and then a count label. Empty cells get no listener.
     */
    private fun createFastCell(item: Impl?): Group {
        val group = Group().apply {
            setSize(CELL_SIZE, CELL_SIZE)
        }
        // Only Impl.Item values with a positive lootMobLevel get a tier colour; everything else
        // has a dark gray border.
        val borderColor = if (item is Impl.Item && item.lootMobLevel > 0) {
            lootMobBorderColor(item.lootMobLevel)
        } else {
            Color.DARK_GRAY
        }
        val backWrapper = Image(DrawUtils.generateDrawableColor(borderColor)).apply {
            setPosition(0f, 0f)
            setSize(CELL_SIZE, CELL_SIZE)
        }
        group.addActor(backWrapper)
        val back1 = Image(DrawUtils.generateDrawableColor(Color.BLACK)).apply {
            setPosition(1f, 1f)
            setSize(CELL_SIZE - 2, CELL_SIZE - 2)
        }
        group.addActor(back1)
        if (item != null) {
            val drawable = ItemsRepo.getImage(item.template.typeItem).drawable
            val img = Image(drawable).apply {
                setSize(ICON_SIZE, ICON_SIZE)
                setPosition(CELL_PAD, CELL_PAD)
            }
            group.addActor(img)
            val isMza =
                item.template.typeItem == "device_mza" || item.template.typeItem == "device_mza_1" || item.template.typeItem == "device_mza_donat"
            val text = if (isMza) getMzaChargeText(item) else item.count.toString()
            // The label appears when there is more than one item, and always for the three device
            // types listed above, even at a count of 1.
            if (item.count > 1 || isMza) {
                val cnt = Label(text, skin).apply {
                    setPosition(2f, 1f)
                    setFontScale(0.55f)
                    color = Color.WHITE
                }
                group.addActor(cnt)
            }
            group.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent, x: Float, y: Float) {
                    itemInfoDialog.setWindow(item, drawable)
                    // The stage is resolved when the click happens, so it is whichever stage holds
                    // this dialog at that moment.
                    itemInfoDialog.show(stage)
                    super.clicked(event, x, y)
                }
            })
        }
        return group
    }

    /**
     * Backpack cell: a border coloured by lootMobLevel, a black inner square, and for an item its
     * icon, a click listener and an optional count label.
     */
    private fun createCell(item: Impl?): Group {
        val g = Group().apply {
            setSize(CELL_SIZE, CELL_SIZE)
        }
        val borderColor = if (item is Impl.Item && item.lootMobLevel > 0) {
            lootMobBorderColor(item.lootMobLevel)
        } else {
            Color.DARK_GRAY
        }
        val border = Image(DrawUtils.generateDrawableColor(borderColor)).apply {
            setPosition(0f, 0f)
            setSize(CELL_SIZE, CELL_SIZE)
        }
        g.addActor(border)
        val back = Image(DrawUtils.generateDrawableColor(Color.BLACK)).apply {
            setPosition(1f, 1f)
            setSize(CELL_SIZE - 2, CELL_SIZE - 2)
        }
        g.addActor(back)

        // Empty slots return here with only their two squares and no listener.
        if (item == null) return g

        val drawable = ItemsRepo.getImage(item.template.typeItem).drawable
        val img = Image(drawable).apply {
            setSize(ICON_SIZE, ICON_SIZE)
            setPosition(CELL_PAD, CELL_PAD)
        }
        g.addActor(img)

        g.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                itemInfoDialog.setWindow(item, drawable)
                itemInfoDialog.show(stage)
                super.clicked(event, x, y)
            }
        })

        val isMza =
            item.template.typeItem == "device_mza" || item.template.typeItem == "device_mza_1" || item.template.typeItem == "device_mza_donat"
        // For those device types the label shows getMzaChargeText, so a Weapon shows its bullets;
        // every other item shows its stack count.
        val text = if (isMza) getMzaChargeText(item) else item.count.toString()
        if (item.count > 1 || isMza) {
            val cnt = Label(text, skin).apply {
                setPosition(2f, 1f)
                setFontScale(0.55f)
                color = Color.WHITE
            }
            g.addActor(cnt)
        }
        return g
    }

    private companion object {
        /**
         * A getter, not a stored value, so every access reads MobileUi again and sizes follow the
         * current grid setting.
         */
        val CELL_SIZE: Float get() = MobileUi.dialogGridCellSize()
        /**
         * The icon is 4 units smaller than the cell but never under 26. A 40 cell gives 36, a 28
         * cell gives 26, and a 24 cell also gives 26, larger than the cell itself.
         */
        val ICON_SIZE: Float get() = (CELL_SIZE - 4f).coerceAtLeast(26f)
        /**
         * Centres the icon: 2 for a 40 cell and 1 for a 28 cell. It is negative when the icon is
         * larger than the cell, as with 24 it is -1.
         */
        val CELL_PAD: Float get() = (CELL_SIZE - ICON_SIZE) / 2f

        @Deprecated("Используй MobileUi.dialogGridCellSize()")
        const val CELL_BORDER = 1f

        // 6 колонок x 5 рядов = 30 видимых ячеек
        @Deprecated("Устарело")
        const val ITEMS_COLS = 6
        @Deprecated("Устарело")
        const val VISIBLE_ROWS = 5
    }
}
