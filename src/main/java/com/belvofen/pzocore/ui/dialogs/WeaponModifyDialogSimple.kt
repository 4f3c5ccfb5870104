/*
 * Runs a modal workbench where the player picks a weapon from the inventory, sees what a
 * modification needs, and after a timed wait asks the server to turn the weapon into another type.
 * The constructor builds the layout once, and a fixed recipe table maps each source weapon type to
 * its options. Clicking a weapon stores the selection; refreshSlots then redraws the ingredient
 * cells and enables the button only when counts and bag space allow. The button starts a countdown
 * advanced in act, which cancels if the player moves away and otherwise sends one request, whose
 * reply ends in finishSuccess or finishFail.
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
import com.belvofen.pzocore.entities.Hero
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzoprotocol.items.WeaponModifyResponseBin
import com.belvofen.pzoresources.items.Impl
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Extends ClosableDialog with a fixed title; gameState supplies the hero, its inventory and the
 * remote object lookup used to find the player's position.
 */
class WeaponModifyDialogSimple(
    private val skin: Skin,
    private val gameState: GameState
) : ClosableDialog("Верстак: модификация", skin) {

    /**
     * Item type codes and tuning numbers shared by the recipe table, the ingredient checks and the
     * layout.
     */
    companion object {
        private const val BLUEPRINT_TYPE = "item_chertezh"
        private const val OIL_TYPE = "item_maslenka"
        private const val SPRING_TYPE = "item_pruzhina"
        /**
         * Image for the empty weapon slot and the fallback in getImageSafe; it holds the same code
         * as BLUEPRINT_TYPE.
         */
        private const val EMPTY_STRING = "item_chertezh"

        /**
         * Oil and spring amounts every recipe requires alongside a single blueprint; refreshSlots
         * and startModification compare inventory totals against these.
         */
        private const val OIL_COUNT = 5
        private const val SPRING_COUNT = 10

        /**
         * Detail count for the first step of each chain: 15 for the avtomat and AK chains, 10 for
         * each pistol.
         */
        private const val AUTO_DETAILS_FIRST = 15
        private const val PISTOL_DETAILS_FIRST = 10

        /**
         * Growth factor between consecutive steps of a chain, applied in nextDetails.
         */
        private const val DETAILS_COUNT_MULT = 3.5f

        /**
         * Seconds of accumulated frame delta before the request is sent.
         */
        private const val MODIFY_DURATION_SEC = 15f
        /**
         * Largest straight-line distance, in the player's x/y units, the player may move from the
         * start point before the countdown is cancelled.
         */
        private const val WORKBENCH_CANCEL_DISTANCE = 8f

        private const val CELL = 48f
        private const val PAD = 2f
        /**
         * The inventory grid wraps after this many cells per row.
         */
        private const val INV_COLS = 8

        private const val WEAPON_SLOT_SIZE = 112f
    }

    private val stalkerBg = Color(0.17f, 0.15f, 0.13f, 0.98f)
    private val stalkerCell = Color(0.11f, 0.09f, 0.08f, 0.98f)
    /**
     * White at 32% alpha, tinting empty slots and non-weapon inventory items.
     */
    private val dimColor = Color(1f, 1f, 1f, 0.32f)

    /**
     * One possible modification: the weapon type produced, the detail item it consumes and how
     * many of it.
     */
    private data class RecipeOption(
        val targetTypeItem: String,
        val detailsTypeItem: String,
        val detailsCount: Int
    )

    /**
     * Built once at construction; maps a source weapon typeItem to its options in insertion order,
     * and that order decides which option a click selects.
     */
    private val optionsByPreTypeItem: Map<String, List<RecipeOption>> = buildOptionsByPreTypeItem()

    /**
     * Inventory id of the chosen weapon, passed to freeBagSlotsAfterRemoval and to the server
     * request; null until a weapon cell is clicked.
     */
    private var selectedPreId: Int? = null

    private var selectedPreTypeItem: String? = null

    /**
     * Always the first option for the selected type, or null when the type has no recipe.
     */
    private var selectedRecipeOption: RecipeOption? = null

    private val inventoryScroll: ScrollPane
    private var preSlotImage: Image? = null
    private var resultSlotImage: Image? = null
    private val detailsTable = Table()
    private val resultInfoTarget = Label("", skin).apply { setWrap(true) }
    private var statusLabel: Label? = null
    private var progressBar: ProgressBar? = null
    private var progressWidget: Table? = null
    private var modifyButton: TextButton? = null

    /**
     * True from startModification until success, failure or a movement cancel; it blocks new
     * selections and repeated starts.
     */
    private var isInProgress = false
    /**
     * Set once the request goes out so act does not send it again on every frame while the reply
     * is pending.
     */
    private var requestSent = false
    /**
     * Seconds elapsed in the current run; divided by MODIFY_DURATION_SEC to fill the bar.
     */
    private var progressAcc = 0f

    /**
     * Player position captured at start; act measures movement from this point.
     */
    private var progressStartX = 0f
    private var progressStartY = 0f

    private var lastInventoryRefreshFrames = 0

    init {
        isModal = true
        isMovable = false

        // Drops the default dialog buttons; the action buttons are laid out inside contentTable
        // instead.
        buttonTable.clearChildren()
        contentTable.background = DrawUtils.generateDrawableColor(stalkerBg)
        contentTable.pad(12f)

        setSize(700f, 500f)

        val invTable = Table().apply { defaults().pad(PAD) }
        // Vertical scrolling only; horizontal scrolling is disabled so the eight-column grid never
        // shifts sideways.
        inventoryScroll = ScrollPane(invTable, skin).apply {
            setScrollingDisabled(true, false)
            setFadeScrollBars(false)
            setOverscroll(false, false)
            setSize(560f, 138f)
        }

        val preBg = Table().apply {
            setSize(WEAPON_SLOT_SIZE, WEAPON_SLOT_SIZE)
            background = DrawUtils.generateDrawableColor(stalkerCell)
        }
        // Starts as the dimmed EMPTY_STRING image until refreshSlots swaps in the selected weapon.
        preSlotImage = Image(getImageSafe(EMPTY_STRING).drawable).apply {
            setSize(100f, 100f)
            setPosition(2f, 2f)
            color = dimColor
        }
        preBg.add(preSlotImage).size(WEAPON_SLOT_SIZE - 8f, WEAPON_SLOT_SIZE - 8f).pad(2f)

        val blueprintIcon = Image(ItemsRepo.getImage(BLUEPRINT_TYPE).drawable).apply { setSize(44f, 44f) }
        val blueprintCnt = Label("1", skin).apply { setFontScale(1.1f) }
        val oilIcon = Image(ItemsRepo.getImage(OIL_TYPE).drawable).apply { setSize(44f, 44f) }
        val oilCnt = Label("5", skin).apply { setFontScale(1.1f) }
        val springIcon = Image(ItemsRepo.getImage(SPRING_TYPE).drawable).apply { setSize(44f, 44f) }
        val springCnt = Label("10", skin).apply { setFontScale(1.1f) }

        val arrowLabel = Label("→", skin).apply {
            setFontScale(1.6f)
            color = Color(0.85f, 0.82f, 0.75f, 1f)
        }

        val resultBg = Table().apply {
            setSize(WEAPON_SLOT_SIZE, WEAPON_SLOT_SIZE)
            background = DrawUtils.generateDrawableColor(stalkerCell)
        }
        resultSlotImage = Image().apply {
            setSize(100f, 100f)
            color = dimColor
        }
        resultBg.add(resultSlotImage).expand().fill()
        // Clicking the result slot opens the target type's description, but only after a recipe
        // option is selected.
        resultBg.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                val targetTypeItem = selectedRecipeOption?.targetTypeItem ?: return
                showResultInfo(targetTypeItem)
            }
        })

        detailsTable.defaults().pad(6f)
        detailsTable.top().left()

        val leftWeaponCol = Table().apply {
            add().height(58f).row()
            add(preBg).size(WEAPON_SLOT_SIZE, WEAPON_SLOT_SIZE).center().row()
            add().height(50f)
        }
        val rightResultCol = Table().apply {
            add().height(58f).row()
            add(resultBg).size(WEAPON_SLOT_SIZE, WEAPON_SLOT_SIZE).center().row()
            add().height(50f)
        }

        val recipeTopRow = Table().apply {
            defaults().left()
            add(leftWeaponCol).padRight(12f).top()
            add(detailsTable).width(240f).minWidth(240f).top()
            add(arrowLabel).padLeft(14f).padRight(14f).top()
            add(rightResultCol).top()
        }

        statusLabel = Label("", skin).apply {
            setAlignment(Align.center)
            setFontScale(1.1f)
            color = Color(1f, 1f, 1f, 1f)
        }

        val pbStyle = ProgressBar.ProgressBarStyle().apply {
            background = DrawUtils.generateDrawableColor(Color(0.2f, 0.2f, 0.2f, 0.9f))
            knobBefore = DrawUtils.generateDrawableColor(Color(0.4f, 0.7f, 0.95f, 0.95f))
        }
        // Range 0..1 with step 0.01, so act can feed it the completed fraction of the duration
        // directly.
        progressBar = ProgressBar(0f, 1f, 0.01f, false, pbStyle).apply { setSize(280f, 24f) }
        progressWidget = Table().apply {
            add(progressBar).width(280f).height(24f)
            isVisible = false
        }

        // Disabled at first; refreshSlots re-enables it only when every requirement is met, and
        // startModification repeats the ingredient checks itself before starting.
        modifyButton = TextButton("Модифицировать", skin).apply {
            isDisabled = true
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    startModification()
                    super.clicked(event, x, y)
                }
            })
        }

        // Layout
        contentTable.clearChildren()
        contentTable.add(Label("Выберите оружие для модификации (клик только по оружию)", skin)).left().row()
        contentTable.add(inventoryScroll).minHeight(128f).maxHeight(148f).growX().fill().padBottom(8f).row()
        contentTable.add(Image(DrawUtils.generateDrawableColor(Color(0.22f, 0.2f, 0.18f, 1f))).apply { setSize(10f, 2f) }).growX().height(2f).padTop(6f).padBottom(6f).row()
        contentTable.add(recipeTopRow).growX().fill().padBottom(6f).row()
        statusLabel?.setWrap(true)
        contentTable.add(statusLabel).growX().padTop(4f).width(560f).row()
        contentTable.add(progressWidget).center().padTop(2f).row()

        // Opens WeaponModifyRecipesDialog on this dialog's stage with the button's skin; does
        // nothing while the dialog is not on a stage.
        val recipesButton = TextButton("Рецепты", skin).apply {
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    val st = stage ?: return
                    val buttonSkin = this@apply.skin
                    val dialog = WeaponModifyRecipesDialog(buttonSkin)
                    dialog.show(st)
                    super.clicked(event, x, y)
                }
            })
        }

        val btnRow = Table().apply {
            defaults().pad(4f)
            add(modifyButton).minWidth(220f)
            add(recipesButton).minWidth(220f)
        }
        contentTable.add(btnRow).center().padTop(6f)

        // Fills the grid and slots right away so the layout has content before show runs its own
        // refresh.
        refreshInventory()
        refreshSlots()
    }

    /**
     * Falls back to the EMPTY_STRING image when ItemsRepo.getImage throws for a type.
     */
    private fun getImageSafe(typeItem: String): Image = try {
        ItemsRepo.getImage(typeItem)
    } catch (_: Throwable) {
        // если картинки нет — берём картинку чертежа
        ItemsRepo.getImage(EMPTY_STRING)
    }

    /**
     * Rebuilds the whole grid from the hero's inventory; returns without clearing when the hero,
     * inventory or scroll widget is missing.
     */
    private fun refreshInventory() {
        val hero = gameState.hero ?: return
        val inv = hero.inventory ?: return
        val table = inventoryScroll.widget as? Table ?: return
        table.clearChildren()

        // подготовим список предметов: items + equip + gun + armor
        val flat = ArrayList<Impl>()
        inv.items.forEach { flat.add(it) }
        inv.equip.forEach { flat.add(it) }
        inv.gun?.let { flat.add(it) }
        inv.armor?.let { flat.add(it) }

        // Only types starting with weapon_ are bright and clickable; every other item is shown
        // dimmed with no listener.
        flat.forEachIndexed { idx, impl ->
            val isWeapon = impl.template.typeItem.startsWith("weapon_")

            val cell = Table().apply {
                setSize(CELL, CELL)
                background = DrawUtils.generateDrawableColor(stalkerCell)
            }
            val img = Image(ItemsRepo.getImage(impl.template.typeItem).drawable).apply {
                setSize(CELL - 2 * PAD, CELL - 2 * PAD)
                setPosition(PAD, PAD)
            }
            cell.addActor(img)
            img.color = if (isWeapon) Color.WHITE else dimColor
            if (isWeapon) {
                cell.addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent?, x: Float, y: Float) {
                        // Selection is locked during a run so the countdown cannot carry on
                        // against a different weapon.
                        if (isInProgress) return
                        selectedPreId = impl.id
                        selectedPreTypeItem = impl.template.typeItem
                        // Picks the first option for this type; a type with no entry yields null,
                        // and refreshSlots then reports that no modification exists.
                        selectedRecipeOption = optionsByPreTypeItem[impl.template.typeItem]?.firstOrNull()
                        refreshSlots()
                        super.clicked(event, x, y)
                    }
                })
            }

            table.add(cell).size(CELL, CELL).pad(1f)
            // Ends a row after every eighth cell: idx 7 gives (7+1) % 8 == 0, so cells 0..7 fill
            // the first row.
            if ((idx + 1) % INV_COLS == 0) table.row()
        }

        lastInventoryRefreshFrames = 0
    }

    /**
     * Sums stack counts across items and equip only; the gun and armor slots are not counted.
     * Returns 0 when there is no hero or inventory.
     */
    private fun totalCountForType(typeItem: String): Int {
        val hero = gameState.hero ?: return 0
        val inv = hero.inventory ?: return 0
        var sum = 0
        inv.items.forEach { if (it.template.typeItem == typeItem) sum += it.count }
        inv.equip.forEach { if (it.template.typeItem == typeItem) sum += it.count }
        return sum
    }

    /**
     * Counts free slots in the items list once the weapon is consumed; only items count against
     * itemSlots. Example: itemSlots 20 with 20 items, the weapon among them, gives 20 - 19 = 1
     * free slot; with the weapon in the gun slot instead, 20 - 20 = 0 and the button stays
     * disabled.
     */
    private fun freeBagSlotsAfterRemoval(hero: Hero.Inventory, preId: Int): Int {
        val preInBag = hero.items.any { it.id == preId }
        val usedAfter = hero.items.size - (if (preInBag) 1 else 0) // считаем только items
        return hero.itemSlots - usedAfter
    }

    /**
     * Redraws the weapon, ingredient and result slots from the current selection and sets the
     * button and status text; it reads the inventory on each call, so it reflects current counts.
     */
    private fun refreshSlots() {
        val hero = gameState.hero

        if (hero == null) {
            modifyButton?.isDisabled = true
            return
        }

        val preId = selectedPreId
        val preType = selectedPreTypeItem
        val opt = selectedRecipeOption

        // No weapon chosen: every slot goes back to its dimmed empty look.
        if (preId == null || preType == null) {
            preSlotImage?.drawable?.let { }
            preSlotImage?.color = dimColor
            detailsTable.clearChildren()
            resultSlotImage?.color = dimColor
            resultSlotImage?.drawable = null
            modifyButton?.isDisabled = true
            statusLabel?.setText("Выберите оружие")
            return
        }

        preSlotImage?.drawable = ItemsRepo.getImage(preType).drawable
        preSlotImage?.color = Color.WHITE

        // The weapon has no recipe: the weapon is shown, but the ingredients and result stay
        // empty.
        if (opt == null) {
            detailsTable.clearChildren()
            resultSlotImage?.drawable = null
            resultSlotImage?.color = dimColor
            modifyButton?.isDisabled = true
            statusLabel?.setText("Для этого оружия модификации нет")
            return
        }

        val haveBlueprint = totalCountForType(BLUEPRINT_TYPE)
        val haveDetails = totalCountForType(opt.detailsTypeItem)
        val haveOil = totalCountForType(OIL_TYPE)
        val haveSpring = totalCountForType(SPRING_TYPE)

        // ингредиенты (4 ячейки) с подсветкой/приглушением
        detailsTable.clearChildren()
        // The blueprint requirement is a fixed 1, matching the check in startModification.
        detailsTable.add(renderIngredientCell(BLUEPRINT_TYPE, 1, haveBlueprint)).row()
        detailsTable.add(renderIngredientCell(opt.detailsTypeItem, opt.detailsCount, haveDetails)).row()
        detailsTable.add(renderIngredientCell(OIL_TYPE, OIL_COUNT, haveOil)).row()
        detailsTable.add(renderIngredientCell(SPRING_TYPE, SPRING_COUNT, haveSpring)).row()

        resultSlotImage?.drawable = ItemsRepo.getImage(opt.targetTypeItem).drawable
        resultSlotImage?.color = Color.WHITE

        val hasBlueprint = haveBlueprint >= 1
        val hasDetailsOk = haveDetails >= opt.detailsCount
        val hasOilOk = haveOil >= OIL_COUNT
        val hasSpringOk = haveSpring >= SPRING_COUNT

        // At least one bag slot must be free after the weapon leaves.
        val hasSpace = freeBagSlotsAfterRemoval(hero.inventory, preId) > 0

        val hasAll = hasBlueprint && hasDetailsOk && hasOilOk && hasSpringOk && hasSpace
        // Stays disabled during a run even when every requirement holds.
        modifyButton?.isDisabled = !hasAll || isInProgress

        statusLabel?.setText(if (hasAll) "" else "Не хватает ингредиентов или места в рюкзаке")
        statusLabel?.color = if (hasAll) Color.WHITE else Color(0.95f, 0.3f, 0.25f, 1f)
    }

    /**
     * Builds one ingredient row that shows the required amount, not the held amount; when have is
     * below need, for example 3 oil held against 5 needed, the icon fades to 28% alpha and the
     * number turns red.
     */
    private fun renderIngredientCell(typeItem: String, need: Int, have: Int): Table {
        val cell = Table().apply {
            background = DrawUtils.generateDrawableColor(stalkerCell)
            pad(2f)
            setSize(220f, 48f)
        }
        val img = Image(ItemsRepo.getImage(typeItem).drawable).apply { setSize(36f, 36f) }
        val cntLabel = Label("$need", skin).apply {
            setFontScale(1.1f)
            color = Color(0.9f, 0.92f, 0.9f, 1f)
        }

        cell.add(img).size(36f, 36f).pad(2f)
        cell.add(cntLabel).padLeft(10f).left()

        if (have < need) {
            img.color = Color(1f, 1f, 1f, 0.28f)
            cntLabel.color = Color(1f, 0.35f, 0.35f, 0.85f)
        } else {
            img.color = Color.WHITE
        }
        return cell
    }

    /**
     * Starts only the local countdown; nothing goes to the server until act reaches
     * MODIFY_DURATION_SEC. Ingredient counts are rechecked here because the inventory may have
     * changed since the last refreshSlots.
     */
    private fun startModification() {
        if (isInProgress) return
        val hero = gameState.hero ?: return
        val preId = selectedPreId ?: return
        val opt = selectedRecipeOption ?: return

        // required check
        if (totalCountForType(BLUEPRINT_TYPE) < 1) return
        if (totalCountForType(opt.detailsTypeItem) < opt.detailsCount) return
        if (totalCountForType(OIL_TYPE) < OIL_COUNT) return
        if (totalCountForType(SPRING_TYPE) < SPRING_COUNT) return

        // запоминаем стартовую позицию игрока
        val player = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player
        // If the player object cannot be found, the start point becomes (0, 0).
        progressStartX = player?.x ?: 0f
        progressStartY = player?.y ?: 0f

        isInProgress = true
        requestSent = false

        progressAcc = 0f
        progressBar?.setValue(0f)
        progressWidget?.isVisible = true
        modifyButton?.isDisabled = true
        statusLabel?.setText("Идёт модификация оружия")
        statusLabel?.color = Color.WHITE
    }

    /**
     * Clears selection and progress before each display so a reopened dialog never resumes an old
     * run, then refreshes so the layout matches the current inventory.
     */
    override fun show(stage: Stage?): Dialog? {
        selectedPreId = null
        selectedPreTypeItem = null
        selectedRecipeOption = null

        isInProgress = false
        requestSent = false
        progressAcc = 0f
        progressBar?.setValue(0f)
        progressWidget?.isVisible = false

        statusLabel?.setText("Выберите оружие")
        statusLabel?.color = Color.WHITE
        refreshInventory()
        refreshSlots()
        return super.show(stage)
    }

    /**
     * Keeps the selection and leaves the button disabled; only the grid is rebuilt to reflect the
     * consumed and produced items.
     */
    private fun finishSuccess() {
        isInProgress = false
        progressWidget?.isVisible = false
        statusLabel?.setText("Успех")
        statusLabel?.color = Color(0.35f, 0.95f, 0.35f, 1f)
        modifyButton?.isDisabled = true
        requestSent = false
        refreshInventory()
    }

    private fun finishFail() {
        isInProgress = false
        progressWidget?.isVisible = false
        // After failure the button is re-enabled only if ingredients and bag space still allow a retry.
        refreshSlots()
        // The status text is set after refreshSlots, which would otherwise overwrite it with its
        // own message.
        statusLabel?.setText("Модификация не удалась")
        statusLabel?.color = Color(0.95f, 0.3f, 0.25f, 1f)
        requestSent = false
    }

    /**
     * Opens a separate dialog with the target template's name and description; returns silently if
     * this dialog is not on a stage or ItemsRepo.getByCode throws.
     */
    private fun showResultInfo(typeItem: String) {
        val st = stage ?: return
        val template = try {
            ItemsRepo.getByCode(typeItem)
        } catch (_: Throwable) {
            return
        }

        val d = ClosableDialog(template.name, skin).apply {
            isMovable = false
            contentTable.pad(12f)
        }
        with(d.contentTable) {
            add(Label(template.description, skin).apply { setWrap(true); setAlignment(Align.left) })
                .width(320f)
        }
        d.show(st)
    }

    /**
     * Drives the countdown on each frame while a run is active: it checks movement, advances the
     * bar, then sends the request once.
     */
    override fun act(delta: Float) {
        super.act(delta)
        if (stage == null) return

        if (isInProgress) {
            val hero = gameState.hero ?: return
            val player = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player
            // With no player object the movement check is skipped and the countdown keeps going.
            if (player != null) {
                val dx = player.x - progressStartX
                val dy = player.y - progressStartY
                // Example: moving 6 units on each axis gives about 8.49, which is above 8, so the
                // run is cancelled.
                val d = hypot(dx.toDouble(), dy.toDouble()).toFloat()
                if (d > WORKBENCH_CANCEL_DISTANCE) {
                    isInProgress = false
                    progressWidget?.isVisible = false
                    statusLabel?.setText("Модификация прервана (движение)")
                    statusLabel?.color = Color(0.9f, 0.7f, 0.2f, 1f)
                    requestSent = false
                    // Re-evaluates the requirements so the button can be used again for a fresh
                    // start.
                    refreshSlots()
                    return
                }
            }

            progressAcc += delta
            progressBar?.setValue((progressAcc / MODIFY_DURATION_SEC).coerceIn(0f, 1f))

            // Once the duration has elapsed, isInProgress stays true until the reply arrives, so
            // the bar holds at full and requestSent blocks resending.
            if (progressAcc >= MODIFY_DURATION_SEC && !requestSent) {
                requestSent = true
                val opt = selectedRecipeOption ?: return
                val preId = selectedPreId ?: return
                // Sends the weapon id and target type; the reply callback is posted to the render
                // thread because it updates scene2d widgets.
                hero.weaponWorkbenchModify(preId, opt.targetTypeItem) { response ->
                    Gdx.app.postRunnable {
                        if (response is WeaponModifyResponseBin) {
                            // Only SUCCESS counts as success; any other value, or a reply of
                            // another type, goes to finishFail.
                            if (response == WeaponModifyResponseBin.SUCCESS) finishSuccess() else finishFail()
                        } else {
                            finishFail()
                        }
                    }
                }
            }
        }
    }


    /**
     * Builds the fixed recipe table; each add call appends to the list for its source type, so
     * calls for the same source keep their order.
     */
    private fun buildOptionsByPreTypeItem(): Map<String, List<RecipeOption>> {
        val options = HashMap<String, MutableList<RecipeOption>>()

        fun add(pre: String, target: String, details: String, detailsCount: Int) {
            options.getOrPut(pre) { mutableListOf() }.add(RecipeOption(target, details, detailsCount))
        }

        // Пистолеты p1..p4: по 10 деталей
        add("weapon_pistolet_1", "weapon_pistolet_1_mod", "item_detail_p1", PISTOL_DETAILS_FIRST)
        add("weapon_pistolet_2", "weapon_pistolet_2_mod", "item_detail_p2", PISTOL_DETAILS_FIRST)
        add("weapon_pistolet_3", "weapon_pistolet_3_mod", "item_detail_p3", PISTOL_DETAILS_FIRST)
        add("weapon_pistolet_4", "weapon_pistolet_4_mod", "item_detail_p4", PISTOL_DETAILS_FIRST)

        // Multiplies by 3.5 and rounds half up: 15 gives 52.5, rounded to 53; 53 gives 185.5,
        // rounded to 186; 186 gives 651.
        fun nextDetails(prev: Int): Int = (prev * DETAILS_COUNT_MULT).roundToInt()

        // Автомат a1: 15 -> 53 -> 186 -> 651, финал -> weapon_rpd
        val a1Base = AUTO_DETAILS_FIRST
        val a1_2 = nextDetails(a1Base)
        val a1_3 = nextDetails(a1_2)
        val a1_4 = nextDetails(a1_3)
        add("weapon_avtomat_1", "weapon_avtomat_1_mod", "item_detail_a1", a1Base)
        add("weapon_avtomat_1_mod", "weapon_avtomat_1_mod_2", "item_detail_a1", a1_2)
        add("weapon_avtomat_1_mod_2", "weapon_avtomat_1_mod_3", "item_detail_a1", a1_3)
        add("weapon_avtomat_1_mod_3", "weapon_rpd", "item_detail_a1", a1_4)

        // Автомат a2: 15 -> 53 -> 186
        val a2Base = AUTO_DETAILS_FIRST
        val a2_2 = nextDetails(a2Base)
        val a2_3 = nextDetails(a2_2)
        add("weapon_avtomat_2", "weapon_avtomat_2_mod", "item_detail_a2", a2Base)
        add("weapon_avtomat_2_mod", "weapon_avtomat_2_mod_2", "item_detail_a2", a2_2)
        add("weapon_avtomat_2_mod_2", "weapon_avtomat_2_mod_3", "item_detail_a2", a2_3)

        // Автомат a3: 15 -> 53
        val a3Base = AUTO_DETAILS_FIRST
        val a3_2 = nextDetails(a3Base)
        add("weapon_avtomat_3", "weapon_avtomat_3_mod", "item_detail_a3", a3Base)
        add("weapon_avtomat_3_mod", "weapon_avtomat_3_mod_3", "item_detail_a3", a3_2)

        // АК 107: 15 -> 53 -> 186 -> 651, финал hexagon + вариации city/forest
        val akBase = AUTO_DETAILS_FIRST
        val ak_2 = nextDetails(akBase)
        val ak_3 = nextDetails(ak_2)
        val ak_4 = nextDetails(ak_3)
        add("weapon_ak107", "weapon_ak107_mod_1", "item_detail_107", akBase)
        add("weapon_ak107_mod_1", "weapon_ak107_mod_2", "item_detail_107", ak_2)
        add("weapon_ak107_mod_2", "weapon_ak107_mod_3", "item_detail_107", ak_3)
        add("weapon_ak107_mod_3", "weapon_ak107_hexagon", "item_detail_107", ak_4)
        // These two calls add further options to weapon_ak107_mod_1 after the mod_2 option, so a
        // click on that weapon still selects mod_2 first.
        add("weapon_ak107_mod_1", "weapon_ak107_city_mod_3", "item_detail_107", ak_2)
        add("weapon_ak107_mod_1", "weapon_ak107_forest_mod_3", "item_detail_107", ak_2)

        return options
    }
}
