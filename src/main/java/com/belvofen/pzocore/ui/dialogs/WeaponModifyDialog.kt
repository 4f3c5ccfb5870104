/*
 * Runs a workbench dialog in which the hero upgrades one weapon into its modified version, using a
 * fixed table of recipes built once at construction. Picking an entry in the left list sets the
 * selection. refreshRecipeUI then redraws the required ingredients and enables the button based on
 * inventory totals and bag space. Pressing the button only arms a client-side timer. act advances
 * that timer each frame, cancels the run if the hero moves away, and sends a single server request
 * when the time is up. The reply is applied back on the render thread. The flags isInProgress and
 * requestSent and the field activeOption are shared between startModification, act and the two
 * finish methods, which together form one run.
 */
package com.belvofen.pzocore.ui.dialogs

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.InputEvent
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
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzoprotocol.items.WeaponModifyResponseBin
import com.belvofen.pzoresources.items.Impl
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Modal dialog whose widgets are all created once in the constructor. Later calls only change
 * their contents, texts, colours and enabled state.
 */
class WeaponModifyDialog(
    private val skin: Skin,
    private val gameState: GameState
) : ClosableDialog("Верстак: модификация", skin) {

    companion object {
        // Постоянные требования по чертежу/масленке/пружине
        private const val BLUEPRINT_TYPE = "item_chertezh"
        private const val OIL_TYPE = "item_maslenka"
        private const val SPRING_TYPE = "item_pruzhina"
        /**
         * These fixed counts apply to every option, alongside one blueprint. refreshRecipeUI and
         * startModification both compare inventory totals against these same constants.
         */
        private const val OIL_COUNT = 5
        private const val SPRING_COUNT = 10

        // Требования по деталям: каждый следующий уровень в DETAILS_COUNT_MULT раз больше
        private const val AUTO_DETAILS_FIRST = 15
        private const val PISTOL_DETAILS_FIRST = 10
        private const val DETAILS_COUNT_MULT = 3.5f
        /**
         * Rounds half up, so starting from 15 the chain gives 15, then 53 (from 52.5), then 186
         * (from 185.5), then 651 (exactly 651.0).
         */
        private fun nextDetails(prev: Int): Int = (prev * DETAILS_COUNT_MULT).roundToInt()

        // Параметры прогресса модификации
        private const val MODIFY_DURATION_SEC = 15f
        private const val CELL = 48f
        private const val PAD = 2f
        /**
         * Largest allowed drift of the hero from the run's start position, measured with hypot in
         * act. For example, a move of 6 right and 6 up is about 8.49 and cancels the run.
         */
        private const val WORKBENCH_CANCEL_DISTANCE = 8f
    }

    private val stalkerBg = Color(0.17f, 0.15f, 0.13f, 0.98f)
    private val stalkerCell = Color(0.11f, 0.09f, 0.08f, 0.98f)
    private val dimColor = Color(0.4f, 0.4f, 0.4f, 0.7f)

    private data class ModOption(
        val targetTypeItem: String,
        val preTypeItem: String,
        val detailsTypeItem: String,
        val detailsCount: Int
    ) {
        // Resolved on first access, which happens while the button list is built. If the
        // repository lookup throws, the raw item code becomes the button text.
        val targetName: String by lazy { try { ItemsRepo.getByCode(targetTypeItem).name } catch (_: Throwable) { targetTypeItem } }
    }

    private val options: List<ModOption> = buildOptions()
    /**
     * selected follows the list and can change at any time. activeOption is pinned by
     * startModification, so a running job keeps its recipe even if another entry is clicked.
     */
    private var selected: ModOption? = null
    private var activeOption: ModOption? = null

    // UI
    private lateinit var recipeTable: Table
    private lateinit var resultImage: Image

    private val progressStyle: ProgressBar.ProgressBarStyle
    private val progressBar: ProgressBar
    private val progressWidget: Table
    private var statusLabel: Label? = null
    private var actionButton: TextButton? = null

    /**
     * isInProgress gates the timer and blocks a second start. requestSent keeps the server call to
     * one per run, because act keeps firing after the time is up.
     */
    private var isInProgress = false
    private var requestSent = false
    private var progressAcc = 0f
    /**
     * Hero position captured at start. It stays at 0,0 if the hero object is not found, and act
     * skips the movement check whenever that lookup fails.
     */
    private var progressStartX = 0f
    private var progressStartY = 0f

    init {
        // Style progress bar
        progressStyle = ProgressBar.ProgressBarStyle().apply {
            background = DrawUtils.generateDrawableColor(Color(0.2f, 0.2f, 0.2f, 0.9f))
            knobBefore = DrawUtils.generateDrawableColor(Color(0.4f, 0.7f, 0.95f, 0.95f))
        }
        progressBar = ProgressBar(0f, 1f, 0.01f, false, progressStyle).apply {
            setSize(280f, 24f)
        }
        progressWidget = Table().apply {
            add(progressBar).width(280f).height(24f)
            // Hidden until a run starts. startModification shows it, and every ending path hides
            // it again.
            this.isVisible = false
        }

        isModal = true
        isMovable = false

        // Очистка разметки
        buttonTable.clearChildren()
        contentTable.background = DrawUtils.generateDrawableColor(stalkerBg)
        contentTable.pad(12f)
        contentTable.clearChildren()

        val root = Table().apply {
            background = DrawUtils.generateDrawableColor(stalkerBg)
            pad(10f)
        }

        // Список модификаций (слева)
        val listTable = Table().apply { defaults().pad(6f) }
        options.forEach { opt ->
            val btn = TextButton(opt.targetName, skin)
            btn.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    // A new selection redraws the recipe at once, but a run already in progress
                    // keeps using activeOption.
                    selected = opt
                    refreshRecipeUI()
                    super.clicked(event, x, y)
                }
            })
            listTable.add(btn).growX().row()
        }
        val scroll = ScrollPane(listTable, skin).apply {
            // Only vertical scrolling is enabled; horizontal scrolling is disabled.
            setScrollingDisabled(true, false)
            fadeScrollBars = false
            setOverscroll(false, false)
        }

        // Рецепт и результат (справа)
        recipeTable = Table().apply { defaults().padBottom(6f) }
        val resultBg = Table().apply {
            setSize(98f, 98f)
            background = DrawUtils.generateDrawableColor(stalkerCell)
        }
        resultImage = Image().apply {
            color = Color.WHITE
            setSize(90f, 90f)
        }
        resultBg.add(resultImage).expand().fill()
        resultBg.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                // Opens a description popup for the selected target item. Nothing happens if no
                // option is selected.
                val opt = selected ?: return
                showResultInfo(opt.targetTypeItem)
                super.clicked(event, x, y)
            }
        })

        statusLabel = Label("", skin).apply { setAlignment(Align.center); setFontScale(1.1f) }
        actionButton = TextButton("Модифицировать", skin).apply {
            // Starts disabled; refreshRecipeUI at the end of init sets its real state from the
            // inventory.
            isDisabled = true
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    startModification()
                    super.clicked(event, x, y)
                }
            })
        }

        val bottom = Table().apply { defaults().pad(6f) }
        bottom.add(Label("Ингредиенты и рецепт", skin)).row()
        bottom.add(recipeTable).growX().minHeight(160f).row()
        // Стрелка под блоком "Ингредиенты и рецепт" и над результатом
        val arrow = Label("→", skin).apply {
            setFontScale(1.6f)
            color = Color(0.85f, 0.82f, 0.75f, 1f)
        }
        bottom.add(arrow).center().row()
        bottom.add(resultBg).padTop(6f).center().row()
        bottom.add(statusLabel).growX().padTop(6f).row()
        // Добавляем прогресс-бар над кнопкой
        bottom.add(progressWidget).center().row()
        val btnRow = Table()
        btnRow.add(actionButton!!).minWidth(260f)
        bottom.add(btnRow).center()

        root.add(scroll).grow().height(220f).width(260f).padRight(8f).row()
        root.add(bottom).grow().fillX()

        contentTable.add(root).grow().fill()

        // Инициализация первым вариантом
        selected = options.firstOrNull()
        refreshRecipeUI()
    }

    private fun allInventoryItems(): List<Impl> {
        val inv = gameState.hero?.inventory ?: return emptyList()
        val list = mutableListOf<Impl>()
        list.addAll(inv.items)
        list.addAll(inv.equip)
        inv.gun?.let { list.add(it) }
        inv.armor?.let { list.add(it) }
        return list
    }

    private fun totalCountForType(typeItem: String): Int {
        // Sums stack sizes rather than entries over the bag and the equip list. The equipped gun
        // and armor are not counted.
        val inv = gameState.hero?.inventory ?: return 0
        // Считаем только в основном инвентаре и назначенных слотах.
        var sum = 0
        inv.items.forEach { if (it.template.typeItem == typeItem) sum += it.count }
        inv.equip.forEach { if (it.template.typeItem == typeItem) sum += it.count }
        return sum
    }

    /**
     * Prefers the equipped gun, then the first match in the bag, then the equip list. The id
     * returned is the one the server is asked to modify.
     */
    private fun findPreWeaponId(preTypeItem: String): Int? {
        val inv = gameState.hero?.inventory ?: return null
        val gun = inv.gun
        if (gun?.template?.typeItem == preTypeItem) return gun.id
        inv.items.firstOrNull { it.template.typeItem == preTypeItem }?.let { return it.id }
        inv.equip.firstOrNull { it.template.typeItem == preTypeItem }?.let { return it.id }
        return null
    }

    private fun refreshRecipeUI() {
        // Does nothing without a selection or a hero inventory, so the previous widgets stay on
        // screen.
        val opt = selected ?: return
        val inv = gameState.hero?.inventory ?: return
        val blueprintCnt = totalCountForType(BLUEPRINT_TYPE)
        val detailsCnt = totalCountForType(opt.detailsTypeItem)
        val oilCnt = totalCountForType(OIL_TYPE)
        val springCnt = totalCountForType(SPRING_TYPE)
        val preId = findPreWeaponId(opt.preTypeItem)

        // The recipe is rebuilt from scratch on each call, so rows from the previously selected
        // option do not pile up.
        recipeTable.clearChildren()
        // 1 блюпринт
        recipeTable.add(reqRow(BLUEPRINT_TYPE, 1)).row()
        // details
        recipeTable.add(reqRow(opt.detailsTypeItem, opt.detailsCount)).row()
        // масло 5
        recipeTable.add(reqRow(OIL_TYPE, OIL_COUNT)).row()
        // пружина 10
        recipeTable.add(reqRow(SPRING_TYPE, SPRING_COUNT)).row()
        // текущее оружие (преоружие)
        val preRow = Table().apply {
            background = DrawUtils.generateDrawableColor(stalkerCell)
            pad(2f)
        }
        val preImg = Image(ItemsRepo.getImage(opt.preTypeItem).drawable).apply { setSize(CELL - PAD * 2, CELL - PAD * 2) }
        preRow.add(preImg).size(CELL, CELL).pad(PAD)
        val oneLabel = Label("1", skin).apply { setFontScale(1.1f) }
        preRow.add(oneLabel).left().padLeft(8f)
        recipeTable.add(preRow).row()

        // Результат
        resultImage.drawable = ItemsRepo.getImage(opt.targetTypeItem).drawable

        // Активация кнопки
        val hasAll = blueprintCnt >= 1 &&
                detailsCnt >= opt.detailsCount &&
                oilCnt >= OIL_COUNT &&
                springCnt >= SPRING_COUNT &&
                preId != null
        // Если исходное оружие лежит в рюкзаке, после модификации его слот освободится
        val preInBag = inv.items.any { it.template.typeItem == opt.preTypeItem }
        // Counts bag slots left once the source weapon leaves the bag. With itemSlots 20 and 20
        // items including the source, 20 - 19 = 1 leaves room. A full bag without the source gives
        // 0 and blocks the button.
        val freeSlotsAfterRemoval = inv.itemSlots - (inv.items.size - (if (preInBag) 1 else 0))
        val hasSpace = freeSlotsAfterRemoval > 0
        // The button needs all ingredients, free bag space and no run in progress.
        actionButton?.isDisabled = !hasAll || isInProgress || !hasSpace

        // A lack of ingredients takes priority over a lack of space in the status text.
        if (!hasAll) {
            statusLabel?.setText("Нужно ещё ингредиентов")
            statusLabel?.color = Color(0.9f, 0.7f, 0.2f, 1f)
        } else if (!hasSpace) {
            statusLabel?.setText("Нет места в рюкзаке")
            statusLabel?.color = Color(0.95f, 0.3f, 0.25f, 1f)
        } else {
            statusLabel?.setText("")
        }
    }

    private fun showResultInfo(typeItem: String) {
        // The popup needs this dialog's stage to attach to. An unknown item code ends silently.
        val stage = stage ?: return
        val item = try { ItemsRepo.getByCode(typeItem) } catch (_: Throwable) { return }
        val dlg = ClosableDialog(item.name, skin).apply {
            isMovable = false
            contentTable.pad(12f)
        }
        dlg.contentTable.add(Label(item.description, skin).apply {
            wrap = true
            setAlignment(Align.left)
        }).width(320f)
        dlg.show(stage)
    }

    private fun startModification() {
        // Ingredients are rechecked at click time because the inventory may have changed since the
        // last refresh. Any shortfall returns without changing state.
        if (isInProgress) return
        val hero = gameState.hero ?: return
        val opt = selected ?: return
        val preId = findPreWeaponId(opt.preTypeItem) ?: return
        // проверка итоговых ресурсов на момент старта
        if (totalCountForType(BLUEPRINT_TYPE) < 1) return
        if (totalCountForType(opt.detailsTypeItem) < opt.detailsCount) return
        if (totalCountForType(OIL_TYPE) < OIL_COUNT) return
        if (totalCountForType(SPRING_TYPE) < SPRING_COUNT) return

        // Снимем стартовую позицию, чтобы отменить при движении
        progressStartX = 0f
        progressStartY = 0f
        val hero2 = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player
        if (hero2 != null) {
            progressStartX = hero2.x
            progressStartY = hero2.y
        }

        // Only sets up the run; the timer, the movement check and the server request all happen in
        // act.
        isInProgress = true
        activeOption = opt
        requestSent = false
        progressAcc = 0f
        progressBar.value = 0f
        progressWidget.isVisible = true
        actionButton?.isDisabled = true
        statusLabel?.setText("Идёт модификация оружия")
        statusLabel?.color = Color.WHITE
    }

    private fun finishSuccess() {
        isInProgress = false
        progressWidget.isVisible = false
        statusLabel?.setText("Успех")
        statusLabel?.color = Color(0.35f, 0.95f, 0.35f, 1f)
        // After success the button stays disabled until something calls refreshRecipeUI again,
        // such as picking an option in the list.
        actionButton?.isDisabled = true
        requestSent = false
    }

    private fun finishFail() {
        isInProgress = false
        progressWidget.isVisible = false
        statusLabel?.setText("Модификация не удалась")
        statusLabel?.color = Color(0.95f, 0.3f, 0.25f, 1f)
        // After a failure the button is re-enabled directly, without rechecking the inventory.
        actionButton?.isDisabled = false
        requestSent = false
    }

    override fun act(delta: Float) {
        super.act(delta)
        // The timer only advances while the dialog is on a stage, so removing the dialog pauses a
        // run instead of finishing it.
        if (stage == null) return
        if (!isInProgress) return
        val hero = gameState.hero ?: return
        // Отмена при движении
        val hero2 = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player
        if (hero2 != null) {
            val dx = hero2.x - progressStartX
            val dy = hero2.y - progressStartY
            // Cancelling clears the run flags but keeps activeOption. refreshRecipeUI restores the
            // button state from the inventory, and its status text is then overwritten with the
            // cancel message.
            if (hypot(dx, dy) > WORKBENCH_CANCEL_DISTANCE) {
                isInProgress = false
                progressWidget.isVisible = false
                requestSent = false
                refreshRecipeUI()
                statusLabel?.setText("Модификация прервана (движение)")
                statusLabel?.color = Color(0.9f, 0.7f, 0.2f, 1f)
                return
            }
        }
        progressAcc += delta
        // Clamped fraction shown on the bar; for example, 7.5 s into a 15 s run shows 0.5.
        val p = (progressAcc / MODIFY_DURATION_SEC).coerceIn(0f, 1f)
        progressBar.value = p
        // requestSent is set before the call so later frames do not send again while the reply is
        // pending. isInProgress stays true until a finish method runs, so the bar sits full in the
        // meantime.
        if (progressAcc >= MODIFY_DURATION_SEC && !requestSent) {
            requestSent = true
            // The option is the one taken when the run started; the pre-weapon id is read when
            // the timer ends.
            val opt = activeOption ?: return finishFail()
            val preId = findPreWeaponId(opt.preTypeItem) ?: return finishFail()
            hero.weaponWorkbenchModify(preId, opt.targetTypeItem) { resp ->
                Gdx.app.postRunnable {
                    if (resp is WeaponModifyResponseBin) {
                        if (resp == WeaponModifyResponseBin.SUCCESS) finishSuccess() else finishFail()
                    } else finishFail()
                }
            }
        }
    }

    /**
     * Builds one recipe cell: the item icon in a CELL-sized slot with the required count beside
     * it. The number shown is the requirement, not what the hero owns.
     */
    private fun reqRow(type: String, cnt: Int): Table {
        val cell = Table().apply {
            background = DrawUtils.generateDrawableColor(stalkerCell)
            pad(PAD)
        }
        val img = Image(ItemsRepo.getImage(type).drawable).apply { setSize(CELL - PAD * 2, CELL - PAD * 2) }
        cell.add(img).size(CELL, CELL).pad(PAD)
        val label = Label(cnt.toString(), skin).apply { setFontScale(1.1f) }
        cell.add(label).padLeft(8f)
        return cell
    }

    // Таблица вариантов (пистолеты, автоматы и линейка AK107)
    private fun buildOptions(): List<ModOption> {
        // Each entry maps a source item to a target item. Chained levels use the previous level's
        // target as the next source, so each level needs the one before it in the inventory.
        return buildList {
            // Пистолеты: 10→10→10→10
            add(ModOption("weapon_pistolet_1_mod", "weapon_pistolet_1", "item_detail_p1", PISTOL_DETAILS_FIRST))
            add(ModOption("weapon_pistolet_2_mod", "weapon_pistolet_2", "item_detail_p2", PISTOL_DETAILS_FIRST))
            add(ModOption("weapon_pistolet_3_mod", "weapon_pistolet_3", "item_detail_p3", PISTOL_DETAILS_FIRST))
            add(ModOption("weapon_pistolet_4_mod", "weapon_pistolet_4", "item_detail_p4", PISTOL_DETAILS_FIRST))
            // Автоматы A1
            var a1Need = AUTO_DETAILS_FIRST
            add(ModOption("weapon_avtomat_1_mod", "weapon_avtomat_1", "item_detail_a1", a1Need))
            a1Need = nextDetails(a1Need)
            add(ModOption("weapon_avtomat_1_mod_2", "weapon_avtomat_1_mod", "item_detail_a1", a1Need))
            a1Need = nextDetails(a1Need)
            add(ModOption("weapon_avtomat_1_mod_3", "weapon_avtomat_1_mod_2", "item_detail_a1", a1Need))
            // Автоматы A2
            var a2Need = AUTO_DETAILS_FIRST
            add(ModOption("weapon_avtomat_2_mod", "weapon_avtomat_2", "item_detail_a2", a2Need))
            a2Need = nextDetails(a2Need)
            add(ModOption("weapon_avtomat_2_mod_2", "weapon_avtomat_2_mod", "item_detail_a2", a2Need))
            a2Need = nextDetails(a2Need)
            add(ModOption("weapon_avtomat_2_mod_3", "weapon_avtomat_2_mod_2", "item_detail_a2", a2Need))
            // Автоматы A3
            var a3Need = AUTO_DETAILS_FIRST
            add(ModOption("weapon_avtomat_3_mod", "weapon_avtomat_3", "item_detail_a3", a3Need))
            a3Need = nextDetails(a3Need)
            add(ModOption("weapon_avtomat_3_mod_3", "weapon_avtomat_3_mod", "item_detail_a3", a3Need))
            // AK107
            var akNeed = AUTO_DETAILS_FIRST
            add(ModOption("weapon_ak107_mod_1", "weapon_ak107", "item_detail_107", akNeed))
            akNeed = nextDetails(akNeed)
            add(ModOption("weapon_ak107_mod_2", "weapon_ak107_mod_1", "item_detail_107", akNeed))
            // Третий уровень
            val akLate = nextDetails(akNeed)
            add(ModOption("weapon_ak107_mod_3", "weapon_ak107_mod_2", "item_detail_107", akLate))

            // Городской и лесной варианты от ak107_mod_1
            add(ModOption("weapon_ak107_city_mod_3", "weapon_ak107_mod_1", "item_detail_107", akNeed))
            add(ModOption("weapon_ak107_forest_mod_3", "weapon_ak107_mod_1", "item_detail_107", akNeed))
            // hexagon: пред ak107_mod_3, следующий уровень требований
            add(ModOption("weapon_ak107_hexagon", "weapon_ak107_mod_3", "item_detail_107", nextDetails(akLate)))
        }
    }
}
