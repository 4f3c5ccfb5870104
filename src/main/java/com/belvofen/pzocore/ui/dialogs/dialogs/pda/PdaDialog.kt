package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.ui.hud.Hud

class PdaDialog(
    private val gameState: GameState,
    skin: Skin,
    private val hud: Hud,
) : ClosableDialog("", skin) {

    /**
     * GROUPS alone has enabled = false. Its page and button are still built in init.
     */
    enum class Tab(val enabled: Boolean = true) {
        MAP(true),
        CHAT(true),
        ONLINE(true),
        SKILLS(true),
        GROUPS(false),
        QUESTS(true),
        DONATE(true),
        HELP(true),
        SETTINGS(true),
    }

    var onSkillsPageRefresh: (() -> Unit)? = null
    private var skillsPageRefreshHook: (() -> Unit)? = null

    private var lastAppliedScale = -1f
    private var lastWorldW = -1f
    private var lastWorldH = -1f

    private val mapWidget: PdaMapWidget = PdaMapWidget(gameState, skin)
    /**
     * Insertion order follows the order pages are added in init.
     */
    private val tabActors = LinkedHashMap<Tab, Actor>()
    private val contentContainer = Table(skin)
    private var currentTab: Tab = Tab.MAP

    private var chatPage: ChatPage? = null
    private var onlinePage: OnlinePage? = null
    private var questsPage: QuestsPage? = null

    private var openWithDonateTab: Boolean = false
    /** Флаг на время загрузки списка заданий, чтобы не загружать его дважды. */
    private var questsRefreshInFlight: Boolean = false
    /** Время последней загрузки списка заданий (debounce). */
    private var lastQuestsRefreshMs: Long = 0L

    /** Обновление писем: in-flight и debounce. */
    private var mailRefreshInFlight: Boolean = false
    private var lastMailRefreshMs: Long = 0L

    /** Обновить надпись баланса аномалитов на вкладке доната. */
    fun refreshDonateBalance() {
        val hero = gameState.hero ?: return
        donateBalanceLabel?.setText("Аномалиты: ${hero.donatMoney}")
    }

    /** Перезагрузить фон ПДА по текущему герою. */
    fun refreshBackground() {
        val path = safePdaBgPath()
        backgroundImage.drawable = TextureRegionDrawable(Texture(path))
    }

    private val backgroundImage = Image(Texture(safePdaBgPath())).apply {
        setSize(PDA_W, PDA_H)
        setPosition(0f, 0f)
        // Takes no touches, so presses reach the content and buttons above it.
        touchable = Touchable.disabled
    }

    private val pdaButtonsTex = Texture("menu/pda_buttons.png")
    /**
     * Optional asset. When it is absent this stays null.
     */
    private val pdaStatisticBtnTex: Texture? = if (Gdx.files.internal("menu/pda_statictic_btn.png").exists()) Texture("menu/pda_statictic_btn.png") else null
    private val tabButtons = ArrayList<TabButtonMeta>(16)

    /** Помощь: разбор help.json и текстуры, которые нужно освободить. */
    private val helpJsonReader = JsonReader()
    private var helpDataCache: JsonValue? = null
    private val helpTexturesToDispose = ArrayList<Texture>(16)

    /** Задания: подписи для UI. */
    private val questJsonReader = JsonReader()
    private val questInfoCache = HashMap<Int, QuestInfo?>()

    /** Признак первого кадра после открытия. */
    private var firstFrame = true

    private var donateBalanceLabel: Label? = null

    /** True, пока идёт покупка доната. */
    @Volatile
    var donatePurchaseInFlight: Boolean = false

    /**
     * Kotlin runs initializers in textual order, so every property declared above (background,
     * button sheet, readers, caches) already exists here. A property moved below this block would
     * still be null when this block uses it.
     */
    init {
        // Скин окна может задавать свой фон и отступы — убираем их.
        setBackground(null as Drawable?)
        titleTable.clearChildren()
        buttonTable.clearChildren()
        contentTable.clear()
        contentTable.pad(0f)
        pad(0f)
        isMovable = false
        isResizable = false

        setSize(PDA_W, PDA_H)

        // Pages
        tabActors[Tab.MAP] = buildMapPage(skin)

        chatPage = ChatPage(gameState, hud, skin)
        // Non-null, assigned on the line above.
        tabActors[Tab.CHAT] = chatPage!!

        onlinePage = OnlinePage(gameState, skin) { showLevelRewardsDialog(skin) }
        tabActors[Tab.ONLINE] = onlinePage!!

        tabActors[Tab.SKILLS] = buildSkillsPage(skin)
        tabActors[Tab.GROUPS] = buildGroupsPage(skin)

        questsPage = QuestsPage(gameState, hud, skin, CONTENT_W, CONTENT_H)
        tabActors[Tab.QUESTS] = questsPage!!

        tabActors[Tab.DONATE] = buildDonatePage(skin)
        tabActors[Tab.HELP] = buildHelpPage(skin)
        tabActors[Tab.SETTINGS] = buildSettingsPage(skin)

        // Фон, контейнер контента и кнопки — дети одной WidgetGroup с абсолютными координатами.
        val header = WidgetGroup().apply { setSize(PDA_W, PDA_H) }
        // Children draw in add order: background, then content, then buttons on top.
        header.addActor(backgroundImage)

        // Content container
        contentContainer.setBounds(CONTENT_X, CONTENT_Y, CONTENT_W, CONTENT_H)
        contentContainer.top().left()
        contentContainer.defaults().pad(0f)
        // Нажатия принимают только дети контейнера.
        contentContainer.touchable = Touchable.childrenOnly
        header.addActor(contentContainer)

        makeTabButton(header, Tab.MAP,      rowIndexInSprite = 0, ySegFromTop = BTN_MAP)
        makeTabButton(header, Tab.CHAT,     rowIndexInSprite = 1, ySegFromTop = BTN_CHAT)
        // ONLINE takes its art from statisticBtnRegion, so sprite row 2 is not passed here.
        makeTabButtonStatistic(header, Tab.ONLINE, ySegFromTop = BTN_ONLINE)
        makeTabButton(header, Tab.SKILLS,   rowIndexInSprite = 3, ySegFromTop = BTN_SKILLS)
        makeTabButton(header, Tab.GROUPS,   rowIndexInSprite = 4, ySegFromTop = BTN_GROUPS)
        makeTabButton(header, Tab.QUESTS,   rowIndexInSprite = 5, ySegFromTop = BTN_QUESTS)
        makeTabButton(header, Tab.DONATE,  rowIndexInSprite = 8, ySegFromTop = BTN_HELP)
        makeTabButton(header, Tab.HELP,    rowIndexInSprite = 6, ySegFromTop = BTN_SETTINGS)
        makeTabButton(header, Tab.SETTINGS, rowIndexInSprite = 7, ySegFromTop = BTN_DONATE)

        // Закрыть / масштаб карты.
        makeSmallButton(header, 893f, 515f, 42f, 42f, smallRow = 0) { hide() }
        // Zoom presses do nothing unless the map tab is current.
        makeSmallButton(header, 890f, 112f, 46f, 46f, smallRow = 1) { if (currentTab == Tab.MAP) mapWidget.zoomIn() }
        makeSmallButton(header, 890f, 56f, 46f, 46f, smallRow = 2) { if (currentTab == Tab.MAP) mapWidget.zoomOut() }

        // Wrap whole header in contentTable
        contentTable.add(header).size(PDA_W, PDA_H)

        // Matches the initial value of currentTab.
        switchTo(Tab.MAP)
    }

    /** Данные помощи из help/help.json; кешируются после первого успешного разбора. */
    private fun loadHelpData(): JsonValue? {
        // Only a successful parse is cached. A missing file or a parse error returns null and is
        // retried on the next call.
        helpDataCache?.let { return it }
        val file = Gdx.files.internal("help/help.json")
        if (!file.exists()) return null
        return try {
            helpJsonReader.parse(file).also { helpDataCache = it }
        } catch (e: Exception) {
            null
        }
    }

    /** Описание задания из quests/quest<id>.json; отсутствие или ошибка тоже кешируются как null. */
    private fun loadQuestInfo(id: Int): QuestInfo? {
        // A stored null means the file was missing or failed to parse, so containsKey tells that
        // apart from an id never looked up, and the file is not read again.
        questInfoCache[id]?.let { return it }
        if (questInfoCache.containsKey(id)) return null
        val file = Gdx.files.internal("quests/quest$id.json")
        if (!file.exists()) {
            questInfoCache[id] = null
            return null
        }
        return try {
            val root: JsonValue = questJsonReader.parse(file)
            // Missing keys give the title "Задание #<id>" and an empty description.
            val title = root.getString("title", "Задание #$id")
            val desc = root.getString("descriptions", "")
            QuestInfo(id, title, desc).also { questInfoCache[id] = it }
        } catch (e: Exception) {
            questInfoCache[id] = null
            null
        }
    }

    /**
     * Preferred size is fixed to the background size whatever the content asks for.
     */
    override fun getPrefWidth(): Float = PDA_W
    override fun getPrefHeight(): Float = PDA_H

    private fun safePdaBgPath(): String {
        val hero = gameState.hero
        val p = (hero?.pdaBg ?: "menu/pda.png")
        // Falls back to the default image when there is no hero, no hero path, or the hero's file
        // is absent.
        return if (Gdx.files.internal(p).exists()) p else "menu/pda.png"
    }

    /**
     * Cells sit one pixel further apart than their size, leaving a 1 px gutter. Row 2, col 2 gives
     * x = 218, y = 88, a 108×43 region.
     */
    private fun bigRegion(row: Int, col: Int): TextureRegion {
        val x = col * BIG_STEP_X
        val y = row * BIG_STEP_Y
        return TextureRegion(pdaButtonsTex, x, y, BIG_CELL_W, BIG_CELL_H)
    }

    /**
     * Small cells start below the big grid. Row 1, col 3 gives x = 147, y = 396 + 33 = 429, a
     * 48×32 region.
     */
    private fun smallRegion(row: Int, col: Int): TextureRegion {
        val x = col * SMALL_STEP_X
        val y = SMALL_START_Y + row * SMALL_STEP_Y
        return TextureRegion(pdaButtonsTex, x, y, SMALL_CELL_W, SMALL_CELL_H)
    }

    private fun statisticBtnRegion(col: Int): TextureRegion {
        // Without the separate statistic strip, row 2 of the main sheet is used. The strip has one
        // row at y = 0 and the same column step.
        val tex = pdaStatisticBtnTex ?: return bigRegion(2, col)
        val x = col * BIG_STEP_X
        return TextureRegion(tex, x, 0, BIG_CELL_W, BIG_CELL_H)
    }

    private companion object {
        /** Размер ПДА (фон). */
        private const val PDA_W = 980f
        private const val PDA_H = 621f

        // Область контента (x, y, w, h) в координатах ПДА.
        private const val CONTENT_X = 220f
        private const val CONTENT_Y = 49f
        private const val CONTENT_W = 641f
        private const val CONTENT_H = 523f

        // Кнопки ПДА по макету
        private const val NAV_X = 1f
        private const val NAV_W = 201f

        // Ручная поправка положения кнопок меню ПДА и правых кнопок.
        private const val NAV_SHIFT_X = -12f
        private const val NAV_SHIFT_Y = -10f
        private const val RIGHT_SHIFT_X = 0f
        private const val RIGHT_SHIFT_Y = 0f

        // Вертикальные отрезки кнопок вкладок (y1, y2), отсчитанные от верхнего края фона.
        private val BTN_MAP = floatArrayOf(36f, 104f)
        private val BTN_CHAT = floatArrayOf(99f, 152f)
        private val BTN_ONLINE = floatArrayOf(157f, 210f)
        private val BTN_SKILLS = floatArrayOf(215f, 248f)
        private val BTN_GROUPS = floatArrayOf(273f, 326f)
        private val BTN_QUESTS = floatArrayOf(345f, 378f)
        private val BTN_HELP = floatArrayOf(399f, 431f)
        private val BTN_SETTINGS = floatArrayOf(458f, 491f)
        private val BTN_DONATE = floatArrayOf(507f, 556f)

        // Маленькие кнопки закрытия и масштаба (координаты на ПДА).
        private const val CLOSE_X = 893f
        private const val CLOSE_Y = 515f
        private const val CLOSE_W = 42f
        private const val CLOSE_H = 42f

        private const val ZOOM_PLUS_X = 890f
        private const val ZOOM_PLUS_Y = 112f
        private const val ZOOM_PLUS_W = 46f
        private const val ZOOM_PLUS_H = 46f

        private const val ZOOM_MINUS_X = 890f
        private const val ZOOM_MINUS_Y = 56f
        private const val ZOOM_MINUS_W = 46f
        private const val ZOOM_MINUS_H = 46f

        // Размер ячейки/сетка pda_buttons.png.
        private const val BIG_CELL_W = 108
        private const val BIG_CELL_H = 43
        private const val BIG_STEP_X = 109
        private const val BIG_STEP_Y = 44
        private const val COL_UP = 0
        private const val COL_DOWN = 2

        // Маленькие кнопки масштаба/закрытия из того же PNG (нижние строки).
        private const val SMALL_START_Y = 396
        private const val SMALL_CELL_W = 48
        private const val SMALL_CELL_H = 32
        private const val SMALL_STEP_X = 49
        private const val SMALL_STEP_Y = 33
        private const val SMALL_ROW_CLOSE = 0
        private const val SMALL_ROW_PLUS = 1
        private const val SMALL_ROW_MINUS = 2

        private const val SMALL_COL_UP = 1
        private const val SMALL_COL_DOWN = 3

    }
}
