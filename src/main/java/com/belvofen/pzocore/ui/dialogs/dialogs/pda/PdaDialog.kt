/*
 * Builds and runs the in-game PDA window, a fixed 980×621 dialog. A left column of sprite-sheet
 * tab buttons swaps one page at a time into a 641×523 content area, and buttons on the right close
 * the window or zoom the map. Pages are built once in init and kept in tabActors, except help,
 * which is rebuilt on every show. switchTo places the chosen page and, for quests and mail, sends
 * throttled server requests. Each frame, act rescales the whole dialog to fit the stage viewport
 * and updates only the visible map, mail, statistics or quests page. Companion helpers redraw the
 * skills grid, help pages and donate shop from boxed indices shared with their listeners, and
 * help-page textures are freed when the dialog leaves the stage.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.Scaling
import com.belvofen.pzocore.entities.Hero
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.quests.QuestProgressLines
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzocore.repos.SkillsRepo
import com.belvofen.pzocore.repos.SkillsRepo.Branch
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.ui.dialogs.dialogs.ConfirmDialog
import com.belvofen.pzocore.ui.hud.Hud
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzocore.utils.MobileUi
import com.belvofen.pzocore.utils.PlayerLevel
import com.belvofen.pzocore.utils.Sounds
import com.belvofen.pzoprotocol.GetHeroDataRequestBin
import com.belvofen.pzoprotocol.postal.MessageToPlayerResponseBin
import com.belvofen.pzoresources.items.Impl
import com.belvofen.pzoresources.items.Template
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * gameState and hud are internal so that the companion helpers, which receive the dialog as a
 * parameter, can reach the hero, the connection and the message area through it. The skin passed
 * in is the one every page and popup of the PDA is built with.
 */
class PdaDialog(
    internal val gameState: GameState,
    skin: Skin,
    internal val hud: Hud,
) : ClosableDialog("", skin) {

    /**
     * Only GROUPS is disabled. Its button is still created, marked disabled and drawn at 45%
     * alpha, and its page is still built so that every tab has an entry in tabActors.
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

    /**
     * Public slot that buildSkillsPage fills, during init, with a SkillsRebuildAction bound to the
     * skills page widgets. skillsPageRefreshHook below holds a second action over the same widgets
     * and branch ref, and refreshSkillsPageExternal invokes that one.
     */
    var onSkillsPageRefresh: (() -> Unit)? = null
    private var skillsPageRefreshHook: (() -> Unit)? = null

    /**
     * Last scale and viewport size applied by applyResponsiveScaleIfNeeded. The scale is clamped
     * to at least 0.01, so the -1 starting value never matches it and the first call on a stage
     * always applies.
     */
    private var lastAppliedScale = -1f
    private var lastWorldW = -1f
    private var lastWorldH = -1f

    /**
     * One map widget shared by the map page container, both zoom buttons and the per-frame update
     * in act.
     */
    private val mapWidget: PdaMapWidget = PdaMapWidget(gameState, skin)
    /**
     * Insertion-ordered map from tab to page actor. switchTo reads from it, and show replaces the
     * HELP entry with a freshly built page.
     */
    private val tabActors = LinkedHashMap<Tab, Actor>()
    /**
     * The only table the pages are shown in. switchTo clears it and adds exactly one page at a
     * time, so the actors of hidden pages stay alive but detached.
     */
    private val contentContainer = Table(skin)
    /**
     * Read by act to choose which page gets updated, by the zoom buttons, and by
     * updateTabButtonsChecked to choose the highlighted button.
     */
    private var currentTab: Tab = Tab.MAP

    /**
     * These pages are also stored as typed references, next to their tabActors entries, because
     * act calls their update methods directly.
     */
    private var chatPage: ChatPage? = null
    private var onlinePage: OnlinePage? = null
    private var questsPage: QuestsPage? = null

    /**
     * Set by showDonateTab and consumed on the first act frame, where it selects DONATE instead of
     * MAP and is reset to false.
     */
    private var openWithDonateTab: Boolean = false
    /** Флаг на время загрузки списка заданий, чтобы не загружать его дважды. */
    private var questsRefreshInFlight: Boolean = false
    /** Время последней загрузки списка заданий (debounce). */
    private var lastQuestsRefreshMs: Long = 0L

    /** Обновление писем: in-flight и debounce. */
    private var mailRefreshInFlight: Boolean = false
    /**
     * Compared with System.currentTimeMillis in switchTo. The starting 0 makes the first switch to
     * CHAT always pass the 600 ms gap.
     */
    private var lastMailRefreshMs: Long = 0L

    /** Обновить надпись баланса аномалитов на вкладке доната. */
    fun refreshDonateBalance() {
        // With no hero loaded this does nothing. The ?. on the label skips the update while
        // buildDonatePage has not yet stored the label.
        val hero = gameState.hero ?: return
        donateBalanceLabel?.setText("Аномалиты: ${hero.donatMoney}")
    }

    /** Перезагрузить фон ПДА по текущему герою. */
    fun refreshBackground() {
        // The old texture is captured before the drawable is replaced and disposed only
        // afterwards, so the image never holds a freed texture. Every call creates a new Texture
        // from a path that safePdaBgPath checks for existence, falling back to the stock
        // background.
        val path = safePdaBgPath()
        val oldTex = (backgroundImage.drawable as? TextureRegionDrawable)?.region?.texture
        backgroundImage.drawable = TextureRegionDrawable(Texture(path))
        oldTex?.dispose()
    }

    /**
     * Although refreshBackground above refers to this property, Kotlin runs property initialisers
     * and init blocks in declaration order, so this image exists before init runs. It is excluded
     * from hit detection, so it never takes clicks meant for the content or buttons drawn above
     * it.
     */
    private val backgroundImage = Image(Texture(safePdaBgPath())).apply {
        setSize(PDA_W, PDA_H)
        setPosition(0f, 0f)
        touchable = Touchable.disabled
    }

    /**
     * Shared sprite sheet: bigRegion and smallRegion cut all their regions from this one texture.
     */
    private val pdaButtonsTex = Texture("menu/pda_buttons.png")
    /**
     * Optional separate sheet for the statistics (ONLINE) button. When the file is absent the
     * field is null, and statisticBtnRegion falls back to row 2 of the shared sheet.
     */
    private val pdaStatisticBtnTex: Texture? = if (Gdx.files.internal("menu/pda_statictic_btn.png").exists()) Texture("menu/pda_statictic_btn.png") else null
    /**
     * Filled by makeTabButton and makeTabButtonStatistic. updateTabButtonsChecked walks it after
     * every page switch.
     */
    private val tabButtons = ArrayList<TabButtonMeta>(16)

    /** Помощь: разбор help.json и текстуры, которые нужно освободить. */
    private val helpJsonReader = JsonReader()
    /**
     * Holds only a successful parse. A missing file or a parse error leaves it null, so
     * loadHelpData tries the file again on every later call.
     */
    private var helpDataCache: JsonValue? = null
    /**
     * Filled by buildHelpPageLoadPageImage with every texture created for a help image, and
     * emptied by remove after disposing them.
     */
    private val helpTexturesToDispose = ArrayList<Texture>(16)
    /** Текстуры наград за уровни, загружаются один раз на путь. */
    private val levelRewardTextures = HashMap<String, Texture>()

    /** Задания: подписи для UI. */
    private val questJsonReader = JsonReader()
    /**
     * A key mapped to null records a quest file that is missing or failed to parse, so
     * loadQuestInfo does not read the file system again for that id.
     */
    private val questInfoCache = HashMap<Int, QuestInfo?>()

    /** Признак первого кадра после открытия. */
    private var firstFrame = true

    /**
     * Stored by buildDonatePage when it creates the balance row. refreshDonateBalance writes to it
     * later.
     */
    private var donateBalanceLabel: Label? = null

    /** True, пока идёт покупка доната. */
    @Volatile
    var donatePurchaseInFlight: Boolean = false

    /**
     * Order matters in this block: every page is built before switchTo(Tab.MAP) runs at the end.
     * The background is added to the header before the content container and buttons, so those
     * draw above it.
     */
    init {
        // Скин окна может задавать свой фон и отступы — убираем их.
        setBackground(null as Drawable?)
        // The null Drawable cast on the line above picks the Drawable overload of setBackground
        // rather than the one taking a skin name. Emptying the title and button rows and zeroing
        // the pads leaves the header added below as the dialog's only content, at the full
        // 980×621.
        titleTable.clearChildren()
        buttonTable.clearChildren()
        contentTable.clear()
        contentTable.pad(0f)
        pad(0f)
        // The dialog cannot be dragged or resized. Its on-screen position is set only by
        // applyResponsiveScaleIfNeeded.
        isMovable = false
        isResizable = false

        setSize(PDA_W, PDA_H)

        // Pages
        tabActors[Tab.MAP] = buildMapPage(skin)

        // Each constructed page goes into its typed field and into tabActors. The !! reads back
        // the value assigned on the previous line.
        chatPage = ChatPage(gameState, hud, skin)
        tabActors[Tab.CHAT] = chatPage!!

        // This lambda is how the statistics page's «Награды» button opens the level rewards popup
        // of this dialog.
        onlinePage = OnlinePage(gameState, skin) { showLevelRewardsDialog(skin) }
        tabActors[Tab.ONLINE] = onlinePage!!

        tabActors[Tab.SKILLS] = buildSkillsPage(skin)
        tabActors[Tab.GROUPS] = buildGroupsPage(skin)

        // QuestsPage gets the content size so that its two columns are computed against the same
        // 641×523 slot that switchTo gives every page.
        questsPage = QuestsPage(gameState, hud, skin, CONTENT_W, CONTENT_H)
        tabActors[Tab.QUESTS] = questsPage!!

        tabActors[Tab.DONATE] = buildDonatePage(skin)
        tabActors[Tab.HELP] = buildHelpPage(skin)
        tabActors[Tab.SETTINGS] = buildSettingsPage(skin)

        // Фон, контейнер контента и кнопки — дети одной WidgetGroup с абсолютными координатами.
        val header = WidgetGroup().apply { setSize(PDA_W, PDA_H) }
        header.addActor(backgroundImage)

        // Content container
        contentContainer.setBounds(CONTENT_X, CONTENT_Y, CONTENT_W, CONTENT_H)
        // The bounds set above are in header coordinates with a bottom-left origin, so the content
        // spans x 220 to 861 and y 49 to 572. top().left() anchors a smaller page to the top-left
        // corner.
        contentContainer.top().left()
        contentContainer.defaults().pad(0f)
        // Нажатия принимают только дети контейнера.
        contentContainer.touchable = Touchable.childrenOnly
        // Because only children accept touches, clicks on the container's empty margins fall
        // through, and the container itself never swallows a click.
        header.addActor(contentContainer)

        // rowIndexInSprite selects the sheet row of each button. Row 2 is not passed here because
        // ONLINE gets its image from statisticBtnRegion, whose fallback is that row. Vertical
        // placement comes only from the segment array passed, not from the order of these calls.
        makeTabButton(header, Tab.MAP,      rowIndexInSprite = 0, ySegFromTop = BTN_MAP)
        makeTabButton(header, Tab.CHAT,     rowIndexInSprite = 1, ySegFromTop = BTN_CHAT)
        makeTabButtonStatistic(header, Tab.ONLINE, ySegFromTop = BTN_ONLINE)
        makeTabButton(header, Tab.SKILLS,   rowIndexInSprite = 3, ySegFromTop = BTN_SKILLS)
        makeTabButton(header, Tab.GROUPS,   rowIndexInSprite = 4, ySegFromTop = BTN_GROUPS)
        makeTabButton(header, Tab.QUESTS,   rowIndexInSprite = 5, ySegFromTop = BTN_QUESTS)
        makeTabButton(header, Tab.DONATE,  rowIndexInSprite = 8, ySegFromTop = BTN_HELP)
        makeTabButton(header, Tab.HELP,    rowIndexInSprite = 6, ySegFromTop = BTN_SETTINGS)
        makeTabButton(header, Tab.SETTINGS, rowIndexInSprite = 7, ySegFromTop = BTN_DONATE)

        // Закрыть / масштаб карты.
        makeSmallButton(header, 893f, 515f, 42f, 42f, smallRow = 0) { hide() }
        // The close button on the previous line and these zoom buttons use the values of the
        // CLOSE_*, ZOOM_PLUS_* and ZOOM_MINUS_* constants. The zoom buttons stay clickable on
        // every page, so they check currentTab before acting on the map.
        makeSmallButton(header, 890f, 112f, 46f, 46f, smallRow = 1) { if (currentTab == Tab.MAP) mapWidget.zoomIn() }
        makeSmallButton(header, 890f, 56f, 46f, 46f, smallRow = 2) { if (currentTab == Tab.MAP) mapWidget.zoomOut() }

        // Wrap whole header in contentTable
        contentTable.add(header).size(PDA_W, PDA_H)

        // Selecting MAP sends no request, since switchTo contacts the server only for QUESTS and
        // CHAT.
        switchTo(Tab.MAP)
    }

    /** Данные помощи из help/help.json; кешируются после первого успешного разбора. */
    private fun loadHelpData(): JsonValue? {
        // The cache hit returns before any file access. Only a successful parse is stored, so a
        // missing file or bad JSON returns null every time without being remembered.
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
        // Two checks are needed because get returns null both for an absent key and for a cached
        // failure. The first line returns a cached QuestInfo; containsKey then recognises a
        // remembered failure.
        questInfoCache[id]?.let { return it }
        if (questInfoCache.containsKey(id)) return null
        val file = Gdx.files.internal("quests/quest$id.json")
        if (!file.exists()) {
            questInfoCache[id] = null
            return null
        }
        return try {
            val root: JsonValue = questJsonReader.parse(file)
            // Missing keys have defaults: id 7 with no title gives «Задание #7», and a missing
            // descriptions key gives an empty description.
            val title = root.getString("title", "Задание #$id")
            val desc = root.getString("descriptions", "")
            QuestInfo(id, title, desc).also { questInfoCache[id] = it }
        } catch (e: Exception) {
            questInfoCache[id] = null
            null
        }
    }

    /**
     * The preferred size stays at the unscaled PDA size. Fitting to the screen is done by
     * applyResponsiveScaleIfNeeded through the transform scale, not by changing this size.
     */
    override fun getPrefWidth(): Float = PDA_W
    override fun getPrefHeight(): Float = PDA_H

    /**
     * Uses the hero's pdaBg when a hero exists and that internal file exists. Otherwise, including
     * when no hero is loaded, it uses the stock background path.
     */
    private fun safePdaBgPath(): String {
        val hero = gameState.hero
        val p = (hero?.pdaBg ?: "menu/pda.png")
        return if (Gdx.files.internal(p).exists()) p else "menu/pda.png"
    }

    /**
     * Big cells are 108×43 on a 109×44 step, leaving one pixel between cells. TextureRegion y
     * counts down from the top of the sheet, so row 5, col 2 starts at x 218, y 220.
     */
    private fun bigRegion(row: Int, col: Int): TextureRegion {
        val x = col * BIG_STEP_X
        val y = row * BIG_STEP_Y
        return TextureRegion(pdaButtonsTex, x, y, BIG_CELL_W, BIG_CELL_H)
    }

    /**
     * Small cells begin 396 pixels below the top of the sheet and are 48×32 on a 49×33 step. For
     * example, row 1, col 3 starts at x 147, y 396 + 33 = 429.
     */
    private fun smallRegion(row: Int, col: Int): TextureRegion {
        val x = col * SMALL_STEP_X
        val y = SMALL_START_Y + row * SMALL_STEP_Y
        return TextureRegion(pdaButtonsTex, x, y, SMALL_CELL_W, SMALL_CELL_H)
    }

    /**
     * On the separate sheet all cells sit in its first row, so only the column varies. Col 0 is
     * the idle image and col 2 the pressed one, as on the shared sheet.
     */
    private fun statisticBtnRegion(col: Int): TextureRegion {
        val tex = pdaStatisticBtnTex ?: return bigRegion(2, col)
        val x = col * BIG_STEP_X
        return TextureRegion(tex, x, 0, BIG_CELL_W, BIG_CELL_H)
    }

    /**
     * Help textures are freed once the dialog leaves the stage. Clearing the list keeps a later
     * removal from disposing them twice.
     */
    override fun remove(): Boolean {
        // Disposing before super.remove and then clearing the list means a second removal finds
        // nothing left to dispose.
        helpTexturesToDispose.forEach { it.dispose() }
        helpTexturesToDispose.clear()
        return super.remove()
    }

    /**
     * Pairs a button with its tab so updateTabButtonsChecked can set checked states by comparing
     * tabs.
     */
    private class TabButtonMeta(
        val tab: Tab,
        val button: ImageButton
    )

    /**
     * super.act runs first, so queued actions and child acts finish before the scale check. That
     * check returns early until show has put the dialog on a stage. Only the page of currentTab is
     * updated each frame; the other pages keep whatever they last built.
     */
    override fun act(delta: Float) {
        super.act(delta)
        applyResponsiveScaleIfNeeded()
        /**
         * firstFrame is cleared here and set nowhere else in this class, so the branch runs on the
         * first act after construction. It switches to DONATE when showDonateTab asked for it and
         * to MAP otherwise, overriding any tab chosen before that frame.
         */
        if (firstFrame) {
            firstFrame = false
            if (openWithDonateTab) {
                openWithDonateTab = false
                switchTo(Tab.DONATE)
            } else {
                switchTo(Tab.MAP)
            }
        }

        /**
         * OnlinePage.update rebuilds its whole detail table on every call, so it runs every frame
         * while ONLINE is shown. ChatPage and QuestsPage compare a fingerprint first and return
         * early when nothing changed.
         */
        when (currentTab) {
            Tab.MAP     -> mapWidget.updateFromGameState()
            Tab.CHAT    -> chatPage?.update()
            Tab.ONLINE  -> onlinePage?.update()
            Tab.QUESTS  -> questsPage?.update()
            else -> {}
        }
    }

    /**
     * Every show builds a new help page from the cached help data. If HELP is the open tab,
     * switchTo puts the new page into the container; otherwise the new page appears the next time
     * HELP is selected. Textures of the replaced help page stay in helpTexturesToDispose until
     * remove.
     */
    override fun show(stage: Stage?): Dialog? {
        tabActors[Tab.HELP] = buildHelpPage(getSkin())
        if (currentTab == Tab.HELP) switchTo(Tab.HELP)
        val d = super.show(stage)
        // Dialog.show centres the dialog by its own size. force re-applies the scale and the
        // centring computed here, even when the viewport has not changed since the last call.
        applyResponsiveScaleIfNeeded(force = true)
        return d
    }

    /**
     * The flag makes the first act frame pick DONATE again rather than MAP. switchTo runs before
     * show, so the donate page is already in the container when the dialog appears.
     */
    fun showDonateTab(stage: Stage?) {
        openWithDonateTab = true
        switchTo(Tab.DONATE)
        show(stage)
    }

    /**
     * Returns while the dialog has no stage. The scale is the smaller of the width and height
     * ratios to 980×621, capped at 1 so the PDA never grows, and at least 0.01. A 1280×720 world
     * gives ratios 1.31 and 1.16, so scale 1 at (150, 49.5). An 800×480 world gives scale 0.773, a
     * 757.5×480 dialog at about (21.25, 0).
     */
    private fun applyResponsiveScaleIfNeeded(force: Boolean = false) {
        val st = this.stage ?: return
        
        val w = st.viewport.worldWidth
        val h = st.viewport.worldHeight

        val baseW = 980f
        val baseH = 621f

        val sx = w / baseW
        val sy = h / baseH

        val s = minOf(1f, minOf(sx, sy)).coerceAtLeast(0.01f)

        // Exact float comparison works because an unchanged viewport yields the same numbers each
        // frame. That lets the method skip re-applying transform, size and position.
        if (!force && s == lastAppliedScale && w == lastWorldW && h == lastWorldH) return

        lastAppliedScale = s
        lastWorldW = w
        lastWorldH = h

        // Transform must be on for setScale to affect drawing of the children. With the origin at
        // the bottom-left corner the scaled size grows from that corner, which is what the
        // centring formula below assumes.
        setTransform(true)
        setOrigin(0f, 0f)
        setSize(baseW, baseH)
        setScale(s)
        setPosition((w - baseW * s) / 2f, (h - baseH * s) / 2f)
    }

    /**
     * Works like makeTabButton but takes its images from statisticBtnRegion and attaches
     * StatisticTabButtonClickListener. The background drawables are nulled so only the image
     * drawables show, and the pressed image doubles as the checked one.
     */
    private fun makeTabButtonStatistic(root: WidgetGroup, tab: Tab, ySegFromTop: FloatArray) {
        val (yScene, hScene) = segTopToSceneY(ySegFromTop)

        val up   = TextureRegionDrawable(statisticBtnRegion(0))
        val down = TextureRegionDrawable(statisticBtnRegion(2))
        val chk  = TextureRegionDrawable(statisticBtnRegion(2))

        val style = ImageButton.ImageButtonStyle().apply {
            this.up = null
            this.down = null
            this.over = null
            this.checked = null
            this.checkedOver = null

            this.imageUp = up
            this.imageDown = down
            this.imageChecked = chk
            this.imageOver = null
        }

        val btn = ImageButton(style).apply {
            // x -11, the -10 added to y, and width 201 equal NAV_X + NAV_SHIFT_X, NAV_SHIFT_Y and
            // NAV_W from the companion. Stretch scaling makes the 108×43 sheet cell fill the whole
            // button.
            setBounds(
                -11f,
                yScene + -10f,
                201f,
                hScene
            )
            image.setScaling(com.badlogic.gdx.utils.Scaling.stretch)

            // Disabling is tied to Tab.enabled. With no disabled image in the style, the button is
            // drawn at 45% alpha instead.
            isDisabled = !tab.enabled
            if (!tab.enabled) {
                // вариант без disabled-картинки: просто выглядит “выцветшим”
                color.set(1f, 1f, 1f, 0.45f)
            }
        }

        btn.addListener(StatisticTabButtonClickListener(tab, this))
        tabButtons.add(TabButtonMeta(tab, btn))

        root.addActor(btn)
    }

    /**
     * Converts a span measured in pixels from the top of the 621-high background into a bottom-up
     * y and a height, treating both ends as inclusive. BTN_MAP (36, 104) gives height 104 − 36 + 1
     * = 69 and y 621 − 104 − 1 = 516. makeTabButton then lowers that by 10.
     */
    private fun segTopToSceneY(ySegFromTop: FloatArray): Pair<Float, Float> {
        val topSeg = ySegFromTop[0]
        val bottomSegExclusive = ySegFromTop[1]
        val groupH = (bottomSegExclusive - topSeg) + 1f
        val groupYScene = 621f - bottomSegExclusive - 1f
        return groupYScene to groupH
    }

    /**
     * The tab's sheet row supplies column 0 as the idle image and column 2 for both pressed and
     * checked, so the current tab's button looks held down.
     */
    private fun makeTabButton(root: WidgetGroup, tab: Tab, rowIndexInSprite: Int, ySegFromTop: FloatArray) {
        val (yScene, hScene) = segTopToSceneY(ySegFromTop)

        val up   = TextureRegionDrawable(bigRegion(rowIndexInSprite, 0))
        val down = TextureRegionDrawable(bigRegion(rowIndexInSprite, 2))
        val chk  = TextureRegionDrawable(bigRegion(rowIndexInSprite, 2))

        val style = ImageButton.ImageButtonStyle().apply {
            this.up = null
            this.down = null
            this.over = null
            this.checked = null
            this.checkedOver = null

            this.imageUp = up
            this.imageDown = down
            this.imageChecked = chk
            this.imageOver = null
        }

        val btn = ImageButton(style).apply {
            setBounds(
                -11f,
                yScene + -10f,
                201f,
                hScene
            )
            image.setScaling(com.badlogic.gdx.utils.Scaling.stretch)

            isDisabled = !tab.enabled
            if (!tab.enabled) {
                // вариант без disabled-картинки: просто выглядит “выцветшим”
                color.set(1f, 1f, 1f, 0.45f)
            }
        }

        // Every tab button is recorded in tabButtons, so the highlight can later be driven from
        // switchTo.
        btn.addListener(TabButtonClickListener(tab, this))
        tabButtons.add(TabButtonMeta(tab, btn))

        root.addActor(btn)
    }

    /**
     * Small buttons use columns 1 and 3 of their row, the values of SMALL_COL_UP and
     * SMALL_COL_DOWN. Their bounds are absolute in the header with a zero shift, the same as
     * RIGHT_SHIFT_X and RIGHT_SHIFT_Y. The created button is returned after it has been added to
     * root.
     */
    private fun makeSmallButton(
        root: WidgetGroup,
        xScene: Float,
        yScene: Float,
        w: Float,
        h: Float,
        smallRow: Int,
        onClick: () -> Unit
    ): ImageButton {
        val up   = TextureRegionDrawable(smallRegion(smallRow, 1))
        val down = TextureRegionDrawable(smallRegion(smallRow, 3))
        val chk  = TextureRegionDrawable(smallRegion(smallRow, 3))

        val style = ImageButton.ImageButtonStyle().apply {
            this.up = null
            this.down = null
            this.over = null
            this.checked = null
            this.checkedOver = null

            this.imageUp = up
            this.imageDown = down
            this.imageChecked = chk
            this.imageOver = null
        }

        return ImageButton(style).apply {
            setBounds(
                0f + xScene,
                0f + yScene,
                w,
                h
            )
            image.setScaling(com.badlogic.gdx.utils.Scaling.stretch)
        }.also {
            // onClick is wrapped in SmallButtonClickListener. The lambdas passed from init are the
            // close action and the two map zooms.
            it.addListener(SmallButtonClickListener(onClick))
            root.addActor(it)
        }
    }

    /**
     * After this loop, the button whose tab equals currentTab is checked and every other button is
     * unchecked. The loop runs after each successful page swap, so the highlight follows switches
     * made from code as well as from clicks.
     */
    private fun updateTabButtonsChecked() {
        for (meta in tabButtons) {
            meta.button.isChecked = meta.tab == currentTab
        }
    }

    /**
     * currentTab is set before any other step. Even when no page is registered for the tab, act's
     * per-frame update and the zoom checks follow the new tab.
     */
    internal fun switchTo(tab: Tab) {
        currentTab = tab

        if (tab == Tab.QUESTS) {
            val now = System.currentTimeMillis()
            // защита от слишком частых повторных запросов
            if (!questsRefreshInFlight && (now - lastQuestsRefreshMs) > 800L) {
                // The throttle needs both a clear flag and more than 800 ms since the last
                // request. A switch at t = 1000 sends a request; one at t = 1500 sends nothing;
                // once the 2 s timer has cleared the flag, a switch at t = 3100 sends again.
                questsRefreshInFlight = true
                lastQuestsRefreshMs = now

                // This request has no completion callback, so only the timer below clears the
                // flag. The refreshed hero data reaches the page through QuestsPage.update, whose
                // fingerprint includes the quest ids.
                gameState.connection.send(GetHeroDataRequestBin())

                // простейший “таймаут”, чтобы флаг не залип навсегда
                com.badlogic.gdx.utils.Timer.schedule(object : com.badlogic.gdx.utils.Timer.Task() {
                    override fun run() { questsRefreshInFlight = false }
                }, 2f)
            }
        }

        if (tab == Tab.CHAT) {
            val now = System.currentTimeMillis()
            // Unlike the quest request, requestMailbox gets a callback that clears the flag as
            // soon as the mailbox answers. The timer covers a reply that never arrives. With no
            // hero the request is skipped, but the flag is still set until the timer clears it.
            if (!mailRefreshInFlight && (now - lastMailRefreshMs) > 600L) {
                mailRefreshInFlight = true
                lastMailRefreshMs = now
                gameState.hero?.requestMailbox {
                    mailRefreshInFlight = false
                }
                // защита от зависания флага
                com.badlogic.gdx.utils.Timer.schedule(object : com.badlogic.gdx.utils.Timer.Task() {
                    override fun run() { mailRefreshInFlight = false }
                }, 2f)
            }
        }

        // When no page is registered for the tab, this returns before the container is touched, so
        // the previous page stays visible and the button highlight is not updated.
        val actor = tabActors[tab] ?: return
        // clearChildren detaches the old page without disposing it, so the same actor can be added
        // back on a later switch. The 641×523 cell size below equals CONTENT_W and CONTENT_H, the
        // size of the container's bounds.
        contentContainer.clearChildren()
        contentContainer.top().left()
        // внутренний pad делаем 0
        contentContainer.add(actor).size(641f, 523f).top().left().pad(0f)
        updateTabButtonsChecked()
    }

    /**
     * Wraps mapWidget in a Container so it fills the 641×523 content slot, aligned to the
     * top-left.
     */
    private fun buildMapPage(skin: Skin): Actor {
        return Container<Actor>(mapWidget).apply {
            setSize(641f, 523f)
            fill()
            align(Align.topLeft)
        }
    }

    /**
     * Builds the fixed frame of the skills page: a title, three branch buttons, an experience line
     * made of two labels, and a vertically scrolling grid table. The chosen branch lives in an
     * ObjectRef shared by the three branch listeners and both refresh actions, so each rebuild
     * knows which branch to draw. buildSkillsPageRebuild in the companion fills the grid, starting
     * with COMBAT.
     */
    private fun buildSkillsPage(skin: Skin): Actor {
        val root = Table(skin).apply {
            top().left()
            defaults().pad(6f).left().growX()
            background = DrawUtils.generateDrawableColor(Color(0.1f, 0.09f, 0.08f, 0.97f))
            pad(14f)
        }

        root.add(
            Label("Умения", skin).apply {
                color = Color(0.92f, 0.96f, 1.0f, 1.0f)
                setFontScale(1.08f)
            }
        ).padBottom(8f).row()

        val branchRow = Table(skin).apply {
            left().top()
        }
        val btnCombat = TextButton("Бой", skin)
        val btnSurvival = TextButton("Выживание", skin)
        val btnSupport = TextButton("Поддержка", skin)
        branchRow.add(btnCombat).width(140f).height(44f).padRight(6f)
        branchRow.add(btnSurvival).width(140f).height(44f).padRight(6f)
        branchRow.add(btnSupport).width(140f).height(44f)
        root.add(branchRow).padBottom(10f).row()

        val expRow = Table(skin).apply {
            left().top()
        }
        // The experience line is split into two labels so the free amount after the prefix can be
        // coloured green. buildSkillsPageRebuild writes both texts.
        val expPrefixLabel = Label("", skin).apply {
            color = Color(0.78f, 0.78f, 0.76f, 1.0f)
        }
        val expFreeLabel = Label("", skin).apply {
            color = Color(0.45f, 1.0f, 0.5f, 1.0f)
        }
        expRow.add(expPrefixLabel).left()
        expRow.add(expFreeLabel).left().padLeft(2f)
        root.add(expRow).padBottom(12f).row()

        val contentTable = Table(skin).apply {
            top().left()
        }
        val pane = ScrollPane(contentTable, skin).apply {
            setFadeScrollBars(false)
            setScrollingDisabled(true, false)
            setOverscroll(false, false)
        }
        root.add(pane).grow().row()

        val currentBranch = Ref.ObjectRef<Branch>().apply { element = Branch.COMBAT }
        // Icons are 64 units inside 78-unit cells, five cells per row. The same three numbers go
        // to every listener and rebuild action, so the grid looks the same whichever path rebuilds
        // it.
        val iconSize = 64f
        val cellSize = 78f
        val perksPerRow = 5
        btnCombat.addListener(SkillsCombatBranchListener(currentBranch, contentTable, this, expPrefixLabel, expFreeLabel, skin, perksPerRow, cellSize, iconSize))
        btnSurvival.addListener(SkillsSurvivalBranchListener(currentBranch, contentTable, this, expPrefixLabel, expFreeLabel, skin, perksPerRow, cellSize, iconSize))
        btnSupport.addListener(SkillsSupportBranchListener(currentBranch, contentTable, this, expPrefixLabel, expFreeLabel, skin, perksPerRow, cellSize, iconSize))

        onSkillsPageRefresh = SkillsRebuildAction(currentBranch, contentTable, this, expPrefixLabel, expFreeLabel, skin, perksPerRow, cellSize, iconSize)
        skillsPageRefreshHook = SkillsRebuildActionAlt(currentBranch, contentTable, this, expPrefixLabel, expFreeLabel, skin, perksPerRow, cellSize, iconSize)
        // Первый рендер ветки БОЙ.
        buildSkillsPageRebuild(currentBranch, contentTable, this@PdaDialog, expPrefixLabel, expFreeLabel, skin, perksPerRow, cellSize, iconSize, Branch.COMBAT)
        return root
    }

    /** Перерисовать страницу «Умения» извне. */
    fun refreshSkillsPageExternal() {
        // Does nothing until buildSkillsPage has set the hook, which happens during init.
        skillsPageRefreshHook?.invoke()
    }

    /** Открыть этот же диалог и показать попап уровней/перков. */
    fun openLevelRewardsDialog() {
        // show is repeated only when the PDA is already on a stage. Otherwise
        // showLevelRewardsDialog places the popup on the hud's stage without opening the PDA.
        val stage = stage
        if (stage != null) {
            show(stage)
        }
        showLevelRewardsDialog(getSkin())
    }

    /**
     * Builds a throwaway libGDX Dialog titled with the skill name, showing description,
     * requirements, price and an action button. Requirements start with the minimum level when it
     * is above 1, then add fixed texts for particular skill ids. Parts are joined with ". ", and
     * an empty list shows a dash; minLevel 5 with id 30 gives «5 уровень. перк Ремонтник 1».
     */
    internal fun showSkillInfoDialog(sd: com.belvofen.pzocore.repos.SkillsRepo.SkillData, learned: Boolean, skin: Skin) {
        val dialog = Dialog(sd.name, skin)
        val content = dialog.contentTable
        content.clearChildren()
        content.defaults().left().padBottom(6f)
        content.add(Label("Описание", skin)).row()
        content.add(Label(sd.description, skin).apply { wrap = true }).width(280f).row()
        content.add(Label("Требует", skin)).row()
        val reqParts = mutableListOf<String>()
        if (sd.minLevel > 1) reqParts.add("${sd.minLevel} уровень")
        if (sd.id == 23) reqParts.add("перк Торговец или Скупщик")
        if (sd.id == 30) reqParts.add("перк Ремонтник 1")
        if (sd.id == 32) reqParts.add("перк Пояс артефактов I")
        if (sd.id == 34) reqParts.add("любой перк ветки «Выживание»")
        if (sd.id == 44) reqParts.add("перк «Аккуратность оружия»")
        if (sd.id == 45) reqParts.add("перк «Дальность оружия I»")
        if (sd.id == 46) reqParts.add("перк «Дальность оружия II»")
        content.add(Label(if (reqParts.isEmpty()) "—" else reqParts.joinToString(". "), skin).apply { wrap = true }).width(280f).row()
        content.add(Label("Цена", skin)).row()
        content.add(Label("${sd.price} опыта", skin)).row()
        // learned was fixed by the caller when the grid was built. When it is true, the learn
        // button is replaced by a disabled «Изучено» button.
        if (!learned) {
            val learnBtn = TextButton("Изучить", skin)
            learnBtn.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    val h = gameState.hero ?: return
                    // The popup hides right after the request is sent, without waiting for the
                    // answer. PdaSkillLearnCallback receives the hero, the skill data and this
                    // PDA.
                    h.learnSkill(sd.id, PdaSkillLearnCallback(h, sd, this@PdaDialog))
                    dialog.hide()
                }
            })
            dialog.button(learnBtn)
        } else {
            val learnedBtn = TextButton("Изучено", skin)
            learnedBtn.isDisabled = true
            dialog.button(learnedBtn)
        }
        // libGDX Dialog hides itself when a button added through button() is clicked, so «Закрыть»
        // needs no listener of its own.
        dialog.button(TextButton("Закрыть", skin))
        dialog.show(stage)
    }

    /**
     * Builds a popup of eight reward cards from parallel arrays indexed by i. A card is unlocked
     * when the hero's level reaches levelReq, taking level 1 when no hero is loaded, and claimed
     * when its code is in levelRewardsClaimed; both are read when the popup is built. The stage
     * falls back to the hud's, so the popup can open while the PDA is not shown.
     */
    internal fun showLevelRewardsDialog(skin: Skin) {
        val st = stage ?: hud.stage

        // Parallel arrays: one entry per level reward card
        val levelReq = intArrayOf(5, 10, 15, 20, 30, 50, 70, 100)
        // Codes run 0 to 7, the same as the card index, but the claimed check and the click
        // handler read this array, not i.
        val rewardCode = intArrayOf(0, 1, 2, 3, 4, 5, 6, 7)
        val rewardTitle = arrayOf(
            "Аптечки", "Пистолет", "Ремкомплект оружия", "Ремкомплект брони",
            "Премиум", "Аномалиты", "Броня + М4А1 лес", "Премиум + SPAS"
        )
        val rewardLabel = arrayOf(
            "Армейская аптечка x3", "Пистолет x1", "Рем. набор оружия x5", "Рем. набор брони x5",
            "Премиум 7 дней", "Аномалиты x500", "Куртка x1 + М4А1 лес.кам. x1", "Премиум 30 дней + SPAS x1"
        )
        // Entries ending in ".png" are texture paths, others are item codes
        val rewardPrimaryIcon = arrayOf(
            "item_medicine_chest_3", "weapon_pistolet_3", "item_repair_guns", "item_arm_rem",
            "ui/reward_premium_7d.png", "ui/reward_anomalites_500.png", "armor_jacket_3", "ui/reward_premium_30d.png"
        )
        val rewardSecondaryIcon = arrayOf(
            null, null, null, null, null, null, "weapon_avtomat_2_forest", "weapon_spas"
        )

        val dialog = Dialog("Награды за уровни", skin)
        val root = dialog.contentTable
        root.clearChildren()
        root.defaults().pad(4f)

        val grid = Table(skin)
        grid.left().top()
        for (i in 0..7) {
            val hero = gameState.hero
            // Unlocked and unclaimed cards get warm colours and the pulse. Claimed cards are
            // greyed and covered by the «ПОЛУЧЕНО» overlay. Locked cards keep the normal colours
            // and, on click, report the level they need.
            val claimed = hero?.levelRewardsClaimed?.contains(rewardCode[i]) ?: false
            val unlocked = (hero?.level ?: 1) >= levelReq[i]

            val levelBox = Table(skin)
            levelBox.background = DrawUtils.generateDrawableColor(
                if (unlocked && !claimed)
                    Color(0.30f, 0.24f, 0.14f, 0.98f)
                else
                    Color(0.22f, 0.20f, 0.17f, 0.98f)
            )
            levelBox.pad(4f)

            val levelText = Label(levelReq[i].toString() + " ур.", skin)
            levelText.color =
                if (unlocked && !claimed) Color(1f, 0.90f, 0.62f, 1f) else Color(0.86f, 0.86f, 0.90f, 1f)
            levelText.setFontScale(1.02f)
            levelBox.add(levelText).center().row()

            val cardBase = Table(skin)
            cardBase.background = DrawUtils.generateDrawableColor(
                if (claimed)
                    Color(0.16f, 0.16f, 0.17f, 0.84f)
                else
                    Color(0.10f, 0.11f, 0.13f, 0.97f)
            )
            cardBase.pad(6f)

            // A path ending in .png loads a Texture once per path into levelRewardTextures, so
            // reopening the popup reuses it. Any other entry is an item code drawn through
            // ItemsRepo.
            val primaryDrawable = if (rewardPrimaryIcon[i].endsWith(".png")) {
                TextureRegionDrawable(TextureRegion(levelRewardTextures.getOrPut(rewardPrimaryIcon[i]) { Texture(rewardPrimaryIcon[i]) }))
            } else {
                ItemsRepo.getImage(rewardPrimaryIcon[i]).drawable
            }
            val primaryIcon = Image(primaryDrawable)
            primaryIcon.setSize(34f, 34f)
            primaryIcon.setScaling(Scaling.fit)
            if (claimed) primaryIcon.color = Color(0.56f, 0.56f, 0.56f, 0.85f)

            val iconRow = Table(skin)
            iconRow.add(primaryIcon).size(34f, 34f).left()

            val secondaryCode = rewardSecondaryIcon[i]
            if (secondaryCode != null) {
                val plusLabel = Label("+", skin)
                plusLabel.color =
                    if (claimed) Color(0.55f, 0.55f, 0.55f, 0.85f) else Color(0.88f, 0.85f, 0.78f, 1f)
                iconRow.add(plusLabel).padLeft(2f).padRight(2f)
                val secondaryDrawable = if (secondaryCode.endsWith(".png")) {
                    TextureRegionDrawable(TextureRegion(levelRewardTextures.getOrPut(secondaryCode) { Texture(secondaryCode) }))
                } else {
                    ItemsRepo.getImage(secondaryCode).drawable
                }
                val secondaryIcon = Image(secondaryDrawable)
                secondaryIcon.setSize(28f, 28f)
                secondaryIcon.setScaling(Scaling.fit)
                if (claimed) secondaryIcon.color = Color(0.56f, 0.56f, 0.56f, 0.85f)
                iconRow.add(secondaryIcon).size(28f, 28f).left()
            }

            val moneyWrap = Table(skin)
            moneyWrap.background = DrawUtils.generateDrawableColor(
                if (claimed) Color(0.20f, 0.20f, 0.20f, 0.60f) else Color(0.28f, 0.22f, 0.08f, 0.95f)
            )
            moneyWrap.pad(2f, 6f, 2f, 6f)
            // Every card shows the same «+500 р.» badge, greyed when claimed.
            val moneyText = Label("+500 р.", skin)
            moneyText.color =
                if (claimed) Color(0.65f, 0.65f, 0.65f, 0.88f) else Color(1f, 0.90f, 0.45f, 1f)
            moneyWrap.add(moneyText)

            val textColor =
                if (claimed) Color(0.60f, 0.60f, 0.62f, 0.90f) else Color(0.92f, 0.92f, 0.95f, 1f)

            val titleLabel = Label(rewardTitle[i], skin)
            titleLabel.color = textColor
            titleLabel.setAlignment(Align.center)
            titleLabel.setFontScale(1.00f)
            cardBase.add(titleLabel).center().row()

            cardBase.add(iconRow).padTop(4f).center().row()

            val detailLabel = Label(rewardLabel[i], skin)
            detailLabel.color = textColor
            detailLabel.setWrap(true)
            detailLabel.setAlignment(Align.center)
            detailLabel.setFontScale(0.92f)
            cardBase.add(detailLabel).width(136f).center().padTop(6f).row()

            cardBase.add(moneyWrap).padTop(6f).center().row()

            // Stack sizes each child to the full card and draws later children on top, so the
            // overlay darkens the whole card. The overlay ignores touches, so clicks still reach
            // wrap's listener.
            val cardStack = Stack()
            cardStack.add(cardBase)
            if (claimed) {
                val claimedOverlay = Table(skin)
                claimedOverlay.background = DrawUtils.generateDrawableColor(Color(0f, 0f, 0f, 0.45f))
                val claimedLabel = Label("ПОЛУЧЕНО", skin)
                claimedLabel.color = Color(0.84f, 0.84f, 0.84f, 0.90f)
                claimedOverlay.add(claimedLabel).center()
                claimedOverlay.touchable = Touchable.disabled
                cardStack.add(claimedOverlay)
            }

            val wrap = Table(skin)
            wrap.add(levelBox).width(188f).height(34f).row()
            wrap.add(Image(DrawUtils.generateDrawableColor(Color(0.30f, 0.26f, 0.20f, 1f))))
                .width(188f).height(1f).row()
            wrap.add(cardStack).width(188f).height(190f).row()

            // Pulse cards whose reward is ready to be claimed
            if (unlocked && !claimed) {
                // One cycle is four 0.35 s colour steps, 1.4 s in all, repeated for as long as the
                // actor exists. The colour of wrap tints everything drawn inside it.
                wrap.addAction(
                    Actions.forever(
                        Actions.sequence(
                            Actions.color(Color(1f, 0.96f, 0.72f, 1f), 0.35f),
                            Actions.color(Color.WHITE, 0.35f),
                            Actions.color(Color(1f, 0.92f, 0.62f, 1f), 0.35f),
                            Actions.color(Color.WHITE, 0.35f)
                        )
                    )
                )
            }

            // The handler reads the hero again at click time. A level gained or a reward claimed
            // after the popup opened is therefore checked against current data rather than the
            // build-time state.
            val idx = i
            wrap.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    val hero = gameState.hero ?: return
                    if (hero.level < levelReq[idx]) {
                        hud.showMessage("Требуется " + levelReq[idx] + " уровень")
                        return
                    }
                    if (hero.levelRewardsClaimed.contains(rewardCode[idx])) {
                        hud.showMessage("Уже получено")
                        return
                    }
                    // The hero, this PDA, the popup and the skin go to
                    // PdaLevelRewardClaimCallback. The handler itself leaves the card unchanged
                    // after sending the claim.
                    hero.claimLevelReward(rewardCode[idx], PdaLevelRewardClaimCallback(hero, this@PdaDialog, dialog, skin))
                }
            })

            grid.add(wrap).width(192f).padRight(12f).padBottom(12f)
            // A row break after every fourth card gives two rows of four: i = 3 and i = 7 end a
            // row.
            if ((i + 1) % 4 == 0) grid.row()
        }

        root.add(grid).left().row()
        dialog.button(TextButton("Закрыть", skin))
        // The popup gets a fixed 900×640 size instead of being packed to its contents, and the
        // centring below uses that size.
        dialog.setSize(900f, 640f)
        dialog.setPosition((st.width - dialog.width) / 2f, (st.height - dialog.height) / 2f)
        dialog.show(st)
    }

    /**
     * Page with only a title and a notice, shown for GROUPS. It wraps a 621-wide label in a
     * vertical-only scroll pane.
     */
    private fun buildGroupsPage(skin: Skin): Actor {
        val table = Table(skin)
        table.top().left()
        table.defaults().pad(10f).left().growX()

        val titleLabel = Label("Группировки", skin)
        titleLabel.color = Color.WHITE
        table.add(titleLabel).row()

        val infoLabel = Label("Временно недоступно. Будет добавлено отдельным шагом.", skin)
        infoLabel.setWrap(true)
        infoLabel.color = Color.LIGHT_GRAY
        table.add(infoLabel).width(621f).row()

        val pane = ScrollPane(table, skin)
        pane.setFadeScrollBars(false)
        pane.setScrollingDisabled(true, false)
        return pane
    }

    // =========================
    // HELP (help.json)
    // =========================

    private fun buildHelpPage(skin: Skin): Actor {
        // Two-column help browser: a 200-wide list of section buttons on the left, and a title,
        // wrapped text and images on the right above previous/next buttons and a page counter.
        // Section and page indices are IntRefs that start at 0, shared by the section buttons,
        // both arrows and the renderer, which reads them on every draw. Without a usable sections
        // array the page is only a notice.
        val root = Table(skin).apply { top().left(); pad(8f) }

        val dataRoot: JsonValue? = loadHelpData()
        val helpSections = dataRoot?.get("sections")

        // A missing file, a parse failure, no sections key, a non-array value or an empty array
        // all end in the same notice.
        if (helpSections == null || !helpSections.isArray || helpSections.size == 0) {
            val warn = Label("Справка пока не настроена.\nФайл: assets/help/help.json", skin).apply {
                setWrap(true)
                color = Color.LIGHT_GRAY
            }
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
        // pageTitle is the same Label object as sectionTitle. The renderer writes the section and
        // page titles into it together as «section — page».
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

        // 200 for the menu plus 10 padding plus 411 for the right column makes 621, the full text
        // width used on other pages. The right scroll's 463, plus the 34-high button row and 4
        // padding, stays under the menu's 513.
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
        val currentPageIdx = Ref.IntRef()      // стрелки вперед/назад

        // Both arrow listeners receive the same refs and widgets that buildHelpPageRender takes,
        // along with this dialog.
        btnPrev.addListener(HelpPrevPageClickListener(currentPageIdx, helpSections, currentSectionIdx, pageTitle, pageText, imagesBox, lblPage, btnPrev, btnNext, rightScroll, contentRight, this))

        btnNext.addListener(HelpPageNextListener(currentPageIdx, helpSections, currentSectionIdx, pageTitle, pageText, imagesBox, lblPage, btnPrev, btnNext, rightScroll, contentRight, this))

        // 1) строим меню
        buildHelpPageRebuildLeftMenu(leftList, helpSections, skin, currentSectionIdx, currentPageIdx, pageTitle, pageText, imagesBox, lblPage, btnPrev, btnNext,
            rightScroll, contentRight, this)

        // 2) рендер
        buildHelpPageRender(
            helpSections,
            currentSectionIdx, pageTitle, pageText, imagesBox, lblPage, btnPrev, btnNext,
            currentPageIdx, rightScroll, contentRight, this
        )

        return root

    }

    // =========================
    // SETTINGS
    // =========================

    private fun buildSettingsPage(skin: Skin): Actor {
        // A title and a notice in a vertical-only scroll pane; the page contains no other widgets.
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
        // Builds the shop: a balance row with a top-up button, a separator, then a section menu on
        // the left and a two-column card grid on the right, all in one vertical scroll. Each
        // catalogue entry is (title, icon path, (price, code, type)), and type decides how the
        // icon loads and what the confirmation says. The selected section is an IntRef shared by
        // the section buttons and the grid rebuild.
        val root = Table(skin).apply {
            top().left()
            defaults().pad(8f).left().growX()
            background = DrawUtils.generateDrawableColor(Color(0.10f, 0.09f, 0.08f, 0.97f))
            pad(12f)
        }

        val hero: Hero? = gameState.hero

        root.add(
            Table(skin).apply {
                left().top()
                defaults().pad(4f).left()

                // A new Texture for the anomalite icon is created each time this page is built,
                // and each price row in the grid creates its own as well.
                val icon = Image(Texture("ui/anomalite.png")).apply { setSize(18f, 18f) }
                add(icon).size(18f, 18f).padRight(6f)

                // The balance is read once, at build time. Later changes reach the label only
                // through refreshDonateBalance, which the balance label reference stored below
                // makes possible.
                val bal = hero?.donatMoney ?: 0
                val balanceLabel = Label("Аномалиты: $bal", skin).apply { color = Color(0.9f, 0.95f, 1f, 1f) }
                donateBalanceLabel = balanceLabel
                add(balanceLabel).left().expandX()

                val buyBtn = TextButton("Купить аномалиты", skin)
                add(buyBtn).right().padLeft(12f)

                buyBtn.addListener(BalanceTopUpClickListener(skin, this@PdaDialog))
            }
        ).growX().row()

        val sep1 = Image(DrawUtils.generateDrawableColor(Color(0.22f, 0.20f, 0.18f, 1f)))
        root.add(sep1).growX().height(2f).padTop(6f).padBottom(6f).row()

        // Types item and equipment draw their icon from ItemsRepo by code, so their icon path is
        // not read. pda_bg, mza_bg and premium load the icon path as a Texture directly.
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

        // The IntRef starts at 0, so «Устройства» is the section selected first.
        val currentDonateSectionIdx = Ref.IntRef()

        val itemsTable = Table(skin).apply {
            top().center()
            defaults().pad(10f).center()
        }

        // Cards are 155 wide and 184 tall with an 88×66 icon. Two of them per row, with their
        // frame and pads, sit right of the 150-wide menu and its separator.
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
                // Only the button matching the current index starts checked. Besides its own
                // index, each listener is given the menu table, the grid, the catalogue and the
                // card sizes.
                isChecked = (secIndex == currentDonateSectionIdx.element)
                addListener(DonateSectionClickListener(currentDonateSectionIdx, secIndex, donateLeftMenu, itemsTable, donateSections, skin, donateCellW, donateIconW, donateIconH, this@PdaDialog, donateCardH))
            }

            donateLeftMenu.add(btn).height(38f).left().row()
        }

        // init
        buildDonatePageRebuildDonateItems(
            itemsTable,
            donateSections,
            currentDonateSectionIdx,
            skin,
            donateCellW, donateIconW, donateIconH, this,
            donateCardH
        )

        val donateSeparator = Image(DrawUtils.generateDrawableColor(Color(0.28f, 0.26f, 0.24f, 1f)))

        val donateContentWrapper = Table(skin).apply {
            top().left()

            add(donateLeftMenu).width(150f).top().padRight(0f)
            // growY stretches the 2-wide separator to the height of the taller of the menu and the
            // grid.
            add(donateSeparator).width(2f).growY().padLeft(12f).padRight(16f)
            add(itemsTable).expand().center().top()
        }

        val scroll = ScrollPane(donateContentWrapper, skin).apply {
            setFadeScrollBars(false)
            setScrollingDisabled(true, false)
        }
        root.add(scroll).grow().row()

        return root
    }

    /** Квест для вкладки PDA (id -> данные). */
    private data class QuestInfo(
        val id: Int,
        val title: String,
        val description: String,
    )

    /**
     * Mail page: senders as contacts on the left, the selected thread on the right, and To and
     * message fields with a send button below. update redraws both lists only when rebuildKey
     * changes. The key combines a mailbox fingerprint, the selected contact and uiTick, which
     * clicks bump to force a redraw. A successful send selects the recipient and asks for the
     * mailbox again.
     */
    private class ChatPage(
        private val gameState: GameState,
        private val hud: Hud,
        skin: Skin,
    ) : Table(skin) {
        private val peerTable = Table(skin)
        private val convTable = Table(skin)
        /**
         * setOnlyFontChars(false) lets characters outside the font's glyph set be entered instead
         * of being dropped. Nicknames are limited to 64 characters and messages to 2000.
         */
        private val toField = TextField("", skin).apply {
            maxLength = 64
            messageText = "Ник игрока"
            setOnlyFontChars(false)
        }
        private val messageField = TextField("", skin).apply {
            maxLength = 2000
            messageText = "Текст сообщения"
            setOnlyFontChars(false)
        }
        private val sendButton = TextButton("Отправить", skin)
        /**
         * setCancelTouchFocus(false) keeps a drag inside the pane from cancelling touches on the
         * buttons in it. Clamping with no overscroll stops the content at both ends.
         */
        private val peerScroll = ScrollPane(peerTable, skin).apply {
            setFadeScrollBars(false)
            setScrollingDisabled(true, false)
            setFlickScroll(true)
            setCancelTouchFocus(false)
            setOverscroll(false, false)
            setClamp(true)
        }
        private val convScroll = ScrollPane(convTable, skin).apply {
            setFadeScrollBars(false)
            setScrollingDisabled(true, false)
            setFlickScroll(true)
            setCancelTouchFocus(false)
            setOverscroll(false, false)
            setClamp(true)
        }
        private var selectedPeer: String? = null
        private var uiTick = 0
        /**
         * Sentinel before the first build; update compares the fresh key with this one and stores
         * it.
         */
        private var lastRebuildKey = Long.MIN_VALUE
        /**
         * Two digits each for day, month and year, then a 24-hour time, in the device's default
         * locale.
         */
        private val mailDateFmt = SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault())

        init {
            top().left()
            touchable = Touchable.enabled
            defaults().pad(6f).left().growX()
            // Both panes drop keyboard focus when touched, so scrolling the lists closes the
            // on-screen keyboard of either field.
            unfocusOnScroll(peerScroll)
            unfocusOnScroll(convScroll)
            add(Label("Почта", skin)).left().row()
            add(
                Label(
                    "Слева — контакты, справа — переписка. Исходящие в той же цепочке.",
                    skin,
                ).apply {
                    setWrap(true)
                    setFontScale(0.92f)
                    setColor(Color(0.78f, 0.76f, 0.72f, 1f))
                },
            ).width(590f + 19f).padBottom(4f).left().row()
            val splitRow = Table(skin)
            splitRow.add(
                Label("Контакты", skin).apply { setFontScale(0.9f) },
            ).width(128f).left()
            splitRow.add(
                Label("Переписка", skin).apply { setFontScale(0.9f) },
            ).growX().left()
            splitRow.row()
            splitRow.add(peerScroll).width(128f).height(200f).top().padRight(6f)
            splitRow.add(convScroll).grow().height(200f).top()
            add(splitRow).growX().height(206f).padBottom(8f).row()
            add(Label("Кому:", skin).apply { setFontScale(0.88f) }).left().row()
            add(toField).height(34f).growX().row()
            add(Label("Сообщение:", skin).apply { setFontScale(0.88f) }).left().padTop(2f).row()
            add(messageField).height(38f).growX().row()
            add(sendButton).width(140f).height(36f).padTop(4f).left().row()
            sendButton.addListener(
                object : ClickListener() {
                    override fun clicked(event: InputEvent?, x: Float, y: Float) {
                        this@ChatPage.send()
                        super.clicked(event, x, y)
                    }
                },
            )
            // Typing a newline or carriage return in the message field sends the same way as the
            // button.
            messageField.setTextFieldListener(
                TextField.TextFieldListener { field, c ->
                    if (c == '\n' || c == '\r') {
                        send()
                    }
                },
            )
        }

        /**
         * Both fields are trimmed and need at least two characters: a recipient «A» shows the hint
         * and nothing is sent. Nothing happens without a hero. Success clears the text, selects
         * the recipient, bumps uiTick and requests the mailbox; an unknown player shows a message;
         * other results are ignored.
         */
        private fun send() {
            val to = toField.text.trim()
            val text = messageField.text.trim()
            if (to.length < 2 || text.length < 2) {
                hud.showMessage("Укажите ник и текст (от 2 символов)")
                return
            }
            val hero = gameState.hero ?: return
            hero.sendPrivateMessage(to, text) { bin ->
                if (bin is MessageToPlayerResponseBin) {
                    when (bin) {
                        MessageToPlayerResponseBin.SUCCESS -> {
                            hud.showMessage("Отправлено")
                            messageField.text = ""
                            selectedPeer = to
                            uiTick++
                            hero.requestMailbox()
                        }

                        MessageToPlayerResponseBin.USER_NOT_FOUND ->
                            hud.showMessage("Игрок не найден")

                        else -> Unit
                    }
                }
            }
        }

        // Fingerprint of the mailbox contents, used to detect changes.
        private fun mailHash(): Int {
            // Order-sensitive fold with multiplier 31, seeded from the entry count, over each
            // entry's id, body, claimed, read and direction, so a change in any of them or in
            // their order usually changes the value. Int overflow wraps around without error.
            var h = gameState.mailboxEntries.size * 31
            for (e in gameState.mailboxEntries) {
                h = h * 31 + e.id
                h = h * 31 + e.body.hashCode()
                h = h * 31 + if (e.claimed) 1 else 0
                h = h * 31 + if (e.read) 1 else 0
                // Different constants for outgoing and incoming keep the direction from cancelling
                // out with the boolean flags above.
                h = h * 31 + if (e.outgoing) 3 else 5
            }
            return h
        }

        /**
         * The mail fingerprint, the selected contact's hash and uiTick are combined into a Long.
         * uiTick is added as it is, so each click that bumps it changes the key by 1, even when
         * mail and selection match an earlier state.
         */
        private fun rebuildKey(): Long =
            mailHash() * 100_003L + (selectedPeer?.hashCode()?.toLong() ?: 0L) * 17L + uiTick

        // Senders ordered by their most recent message, newest first.
        private fun peersSorted(): List<String> {
            // Keys are the from field of every entry, outgoing ones included, each keeping its
            // largest createdMs. The names are then sorted newest first: A at 100 and 300 with B
            // at 200 gives [A, B].
            val entries = gameState.mailboxEntries
            val lastBy = HashMap<String, Long>()
            for (m in entries) {
                val prev = lastBy[m.from] ?: 0L
                if (m.createdMs >= prev) lastBy[m.from] = m.createdMs
            }
            return lastBy.keys.sortedByDescending { lastBy[it] }
        }

        /**
         * && binds tighter than ||, so this reads as money above 0, or a non-blank item type with
         * a positive count.
         */
        private fun hasLoot(m: GameState.MailboxEntryUi): Boolean =
            m.money > 0 || m.itemType.isNotBlank() && m.itemCount > 0

        // Touching a scroll pane drops keyboard focus from any text field.
        private fun unfocusOnScroll(sp: ScrollPane) {
            // Returning false means this listener does not claim the touch, so the pane's own
            // scrolling and the buttons inside still receive it.
            sp.addListener(object : InputListener() {
                override fun touchDown(
                    event: InputEvent,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    button: Int
                ): Boolean {
                    event.stage.setKeyboardFocus(null)
                    return false
                }
            })
        }

        /**
         * The selection is settled before drawing. A contact no longer listed is replaced by the
         * newest one, or by none when the list is empty, and with no selection the newest contact
         * is picked. Both tables are then cleared and refilled; a missing selection or an empty
         * thread shows a hint and returns before the scroll.
         */
        fun update() {
            val k = rebuildKey()
            if (k == lastRebuildKey) return
            lastRebuildKey = k
            val hero = gameState.hero
            val entries = gameState.mailboxEntries

            val peers = peersSorted()
            if (selectedPeer != null && !peers.contains(selectedPeer)) {
                selectedPeer = peers.firstOrNull()
            } else if (selectedPeer == null && peers.isNotEmpty()) {
                selectedPeer = peers.first()
            }

            peerTable.clear()
            peerTable.top().left()
            peerTable.defaults().width(120f).padBottom(4f).left()
            if (peers.isEmpty()) {
                peerTable.add(Label("—", skin).apply { setFontScale(0.85f) }).left().row()
            } else {
                peers.forEach { p ->
                    val sel = p == selectedPeer
                    // The selected contact gets a ▶ prefix. A click selects the clicked name and
                    // bumps uiTick, so the next update redraws even though the mail itself is
                    // unchanged.
                    val btn = TextButton(if (sel) "▶ $p" else p, skin).also {
                        it.label.setFontScale(0.78f)
                        it.touchable = Touchable.enabled
                        it.addListener(object : ClickListener() {
                            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                                Sounds.playClick()
                                selectedPeer = p
                                uiTick++
                                super.clicked(event, x, y)
                            }
                        })
                    }
                    peerTable.add(btn).left().row()
                }
            }

            convTable.clear()
            convTable.top().left()
            convTable.defaults().growX().padBottom(6f).left()

            val peer = selectedPeer
            if (peer == null) {
                val hint = if (entries.isEmpty()) {
                    "Нет писем. Введите ник и сообщение ниже."
                } else {
                    "Выберите контакт слева."
                }
                convTable.add(Label(hint, skin).apply {
                    setWrap(true)
                    setFontScale(0.9f)
                    setColor(Color(0.55f, 0.53f, 0.5f, 1f))
                }).width(481f).left().row()
                return
            }

            // The thread holds messages whose from equals the contact, oldest first, so the newest
            // ends up at the bottom, where the pane is scrolled after building.
            val thread = entries.filter { it.from == peer }.sortedBy { it.createdMs }
            if (thread.isEmpty()) {
                convTable.add(Label("Нет сообщений с этим контактом.", skin).apply { setWrap(true) })
                    .width(481f).row()
                return
            }

            thread.forEach { m ->
                val border = Table().apply {
                    pad(1f)
                    background = DrawUtils.generateDrawableColor(Color(0.32f, 0.30f, 0.28f, 1f))
                }
                val inner = Table(skin).apply {
                    background = DrawUtils.generateDrawableColor(
                        if (m.outgoing) Color(0.16f, 0.22f, 0.16f, 0.98f)
                        else Color(0.20f, 0.18f, 0.16f, 0.98f)
                    )
                    pad(6f)
                    top().left()
                    defaults().left().growX()
                }
                // Outgoing messages are labelled «Вы → contact». Unread incoming ones get a
                // «непрочит.» suffix after the time.
                val dir = if (m.outgoing) "Вы → $peer" else peer
                inner.add(Label(
                    "$dir · ${mailDateFmt.format(Date(m.createdMs))}" +
                        if (!m.read && !m.outgoing) " · непрочит." else "",
                    skin
                ).apply {
                    setFontScale(0.82f)
                    setColor(Color(0.80f, 0.78f, 0.74f, 1f))
                    setWrap(true)
                }).width(461f).left().row()
                inner.add(Label(m.body, skin).apply {
                    setFontScale(0.9f)
                    setColor(if (m.outgoing) Color(0.75f, 0.90f, 0.75f, 1f) else Color(0.85f, 0.82f, 0.78f, 1f))
                    setWrap(true)
                }).width(461f).padTop(2f).left().row()
                // With money 150 and two of an item, the line reads «Вложение: 150 руб. · <type>
                // ×2». The item type is printed as stored, and «(забрано)» is appended once the
                // attachment has been claimed.
                if (hasLoot(m)) {
                    val att = buildString {
                        if (m.money > 0) append("${m.money} руб.")
                        if (m.money > 0 && m.itemType.isNotBlank() && m.itemCount > 0) append(" · ")
                        if (m.itemType.isNotBlank() && m.itemCount > 0) append("${m.itemType} ×${m.itemCount}")
                    }
                    inner.add(Label(
                        "Вложение: $att${if (m.claimed) " (забрано)" else ""}",
                        skin
                    ).apply {
                        setFontScale(0.82f)
                        setColor(Color(0.55f, 0.85f, 0.55f, 1f))
                        setWrap(true)
                    }).width(461f).padTop(4f).left().row()
                }
                val btnRow = Table(skin)
                // Claim is offered only for incoming, unclaimed messages with loot while a hero is
                // loaded. Delete is always added, and mark-read only for unread incoming messages.
                if (hero != null && hasLoot(m) && !m.claimed && !m.outgoing) {
                    btnRow.add(TextButton("Забрать", skin).apply {
                        label.setFontScale(0.8f)
                        touchable = Touchable.enabled
                        addListener(MailClaimClickListener(hero, m))
                    }).padRight(6f)
                }
                btnRow.add(TextButton("Удалить", skin).apply {
                    label.setFontScale(0.8f)
                    touchable = Touchable.enabled
                    addListener(MailDeleteClickListener(hero, m))
                }).padRight(6f)
                if (!m.read && !m.outgoing) {
                    btnRow.add(TextButton("Прочитано", skin).apply {
                        label.setFontScale(0.8f)
                        touchable = Touchable.enabled
                        addListener(MailReadClickListener(hero, m))
                    })
                }
                if (btnRow.children.size > 0) {
                    inner.add(btnRow).left().padTop(6f).row()
                }
                border.add(inner).growX()
                convTable.add(border).growX().row()
            }
            // validate lays out the pane first, so scrollPercentY = 1 reaches the true bottom of
            // the freshly built thread.
            convScroll.validate()
            convScroll.scrollPercentY = 1f
        }
    }

    /**
     * Statistics page: a panel with an optional premium countdown, an equipment block that draws
     * the player sprite with seven slot cells around it, a vertical divider, and a column of
     * level, progress, vitals, armour and reputation rows. update rebuilds the whole panel from
     * the hero and, when one exists, the live Player object with the hero's playerId, which
     * supplies the vitals and armour.
     */
    private class OnlinePage(
        private val gameState: GameState,
        skin: Skin,
        private val onOpenLevelRewards: () -> Unit,
    ) : Table(skin) {

        private val detailTable = Table(skin)
        private val wearGroup = Group()
        private val statsInner: Table
        private val statIconSize: Float
        private val statFontScale: Float
        private val statsPanelWidth: Float
        /**
         * One Texture per icon path, created on first use and reused by every later rebuild of the
         * panel.
         */
        private val statIconTextures = HashMap<String, Texture>()

        /**
         * CELL_SIZE and the values derived from it are getters, so they follow
         * MobileUi.dialogGridCellSize each time they are read. ICON_SIZE is 4 less than the cell
         * but never below 26, and CELL_PAD centres it: a 48 cell gives a 44 icon with padding 2,
         * and a 28 cell gives 26 with padding 1.
         */
        private companion object {
            val CELL_SIZE: Float get() = MobileUi.dialogGridCellSize()
            val ICON_SIZE: Float get() = (CELL_SIZE - 4f).coerceAtLeast(26f)
            val CELL_PAD: Float get() = (CELL_SIZE - ICON_SIZE) / 2f
            @Deprecated("ratio from former 48")
            const val CELL_BORDER = 1f
            @Deprecated("ratio from former 96")
            const val CENTER_SIZE = 96f
            @Deprecated("ratio from former 6")
            const val SLOT_GAP = 6f
            @Deprecated("ratio from former 204")
            const val WEAR_GROUP_SIZE = 204f
        }

        init {
            top().left()
            defaults().pad(8f).left().growX()
            add(Label("Статистика", skin)).left().row()
            detailTable.top().left()
            detailTable.defaults().pad(4f).left()
            detailTable.setBackground(
                DrawUtils.generateDrawableColor(
                    Color(0.14f, 0.13f, 0.12f, 0.96f)
                )
            )
            detailTable.pad(12f)
            add(detailTable).grow().row()

            statIconSize = 26f
            statFontScale = 0.92f
            statsPanelWidth = 300f 
            statsInner = Table(skin)
            statsInner.top().left()
            statsInner.defaults().pad(2f).left()
            statsInner.touchable = Touchable.childrenOnly
        }

        /**
         * Returns bottom-left corners inside the 204-square wear group, arranged around a centred
         * 96 square at (54, 54) with a gap of 6. With a 48 cell: gun at (156, 78), gloves at (0,
         * 78), boots at (78, 0), artifacts at (0, 0), (0, 156), (156, 0) and (156, 156).
         */
        private fun slotPositions(): List<Pair<String, FloatArray>> {
            val w = WEAR_GROUP_SIZE
            val c = CENTER_SIZE
            val cx = (w - c) / 2f
            val cy = (w - c) / 2f
            val g = SLOT_GAP
            val h = CELL_SIZE / 2f
            return listOf(
                "gun" to floatArrayOf(cx + c + g, cy + c / 2f - h),
                "gloves" to floatArrayOf(cx - CELL_SIZE - g, cy + c / 2f - h),
                "boots" to floatArrayOf(cx + c / 2f - h, cy - CELL_SIZE - g),
                "artifact1" to floatArrayOf(cx - CELL_SIZE - g, cy - CELL_SIZE - g),
                "artifact2" to floatArrayOf(cx - CELL_SIZE - g, cy + c + g),
                "artifact3" to floatArrayOf(cx + c + g, cy - CELL_SIZE - g),
                "artifact4" to floatArrayOf(cx + c + g, cy + c + g),
            )
        }

        /**
         * A dark grey square with a black square inset by CELL_BORDER, so a one-unit grey frame
         * shows. It stands for empty slots and for icons that failed to build.
         */
        private fun makeEmptyCell(): Group {
            val g = Group()
            g.setSize(CELL_SIZE, CELL_SIZE)
            g.addActor(Image(DrawUtils.generateDrawableColor(Color.DARK_GRAY)).apply { setPosition(0f, 0f); setSize(CELL_SIZE, CELL_SIZE) })
            g.addActor(Image(DrawUtils.generateDrawableColor(Color.BLACK)).apply { setPosition(CELL_BORDER, CELL_BORDER); setSize(CELL_SIZE - 2 * CELL_BORDER, CELL_SIZE - 2 * CELL_BORDER) })
            return g
        }

        private fun makeCellWithIcon(typeItem: String): Group {
            val cell = Group()
            cell.setSize(CELL_SIZE, CELL_SIZE)

            // Тёмный квадрат (фон ячейки)
            val bg = Image(DrawUtils.generateDrawableColor(Color.DARK_GRAY))
            bg.setPosition(0f, 0f)
            bg.setSize(CELL_SIZE, CELL_SIZE)
            cell.addActor(bg)

            // Стандартная обводка 1px
            val border = Image(DrawUtils.generateDrawableColor(Color.BLACK))
            border.setPosition(1f, 1f)
            border.setSize(CELL_SIZE - 2f, CELL_SIZE - 2f)
            cell.addActor(border)

            // Иконка — маленькая, по центру с зазором
            val icon = Image(ItemsRepo.getImage(typeItem).drawable)
            icon.setSize(ICON_SIZE, ICON_SIZE)
            icon.setPosition(CELL_PAD, CELL_PAD)
            cell.addActor(icon)

            return cell
        }

        /**
         * Clears and refills the shared wearGroup on every call. The idle frame for the live
         * Player's skin name, or "default", is drawn 96 square at (54, 54), and is left out when
         * no frame is returned. Each slot shows its equipped item's icon.
         */
        private fun buildWearBlock(hero: Hero) {
            wearGroup.clear()

            val WEAR_HEIGHT = 204f
            val charSize = 96f  // ~47% от высоты
            val charX = (WEAR_HEIGHT - charSize) / 2f
            val charY = (WEAR_HEIGHT - charSize) / 2f

            wearGroup.setSize(WEAR_HEIGHT, WEAR_HEIGHT)

            // ── Персонаж ─────────────────────────────────────────────
            val playerObj = gameState.remoteObjectProcessor.getObject(hero.playerId)
            val skin = (playerObj as? Player)?.skin
                ?: "default"
            val frame = gameState.getPlayerIdleFrame(skin)
            if (frame != null) {
                val charImg = Image(TextureRegionDrawable(frame))
                charImg.setScaling(Scaling.fit)
                charImg.setSize(charSize, charSize)
                charImg.setPosition(charX, charY)
                wearGroup.addActor(charImg)
            }

            // ── Слоты экипировки ─────────────────────────────────────
            val items = mapOf(
                "gun"       to hero.inventory.gun?.template?.typeItem,
                "gloves"    to hero.inventory.gloves?.template?.typeItem,
                "boots"     to hero.inventory.boots?.template?.typeItem,
                "artifact1" to hero.inventory.artifact1?.template?.typeItem,
                "artifact2" to hero.inventory.artifact2?.template?.typeItem,
                "artifact3" to hero.inventory.artifact3?.template?.typeItem,
                "artifact4" to hero.inventory.artifact4?.template?.typeItem
            )

            // A slot with no item, or whose icon throws while being built, gets an empty cell, so
            // a bad item code does not break the page.
            slotPositions().forEach { (key, pos) ->
                val cell = items[key]?.let { typeItem ->
                    try {
                        makeCellWithIcon(typeItem)
                    } catch (_: Exception) {
                        makeEmptyCell()
                    }
                } ?: makeEmptyCell()
                cell.setPosition(pos[0], pos[1])
                wearGroup.addActor(cell)
            }
        }

        /**
         * Draws an outline by stacking four dark copies, shifted left, right, down and up, beneath
         * the white label. Stack draws later children on top, so the main label must be added
         * last. Bold only enlarges the scale by 8%: 0.92 becomes about 0.994.
         */
        private fun labelWithOutline(text: String, bold: Boolean, skin: Skin, fontScale: Float = 1f): Actor {
            val scale = fontScale * if (bold) 1.08f else 1f
            val main = Label(text, skin).apply { color = Color.WHITE; setFontScale(scale) }
            val outlineColor = Color(0f, 0f, 0f, 0.9f)
            val o1 = Label(text, skin).apply { color = outlineColor; setFontScale(scale) }
            val o2 = Label(text, skin).apply { color = outlineColor; setFontScale(scale) }
            val o3 = Label(text, skin).apply { color = outlineColor; setFontScale(scale) }
            val o4 = Label(text, skin).apply { color = outlineColor; setFontScale(scale) }
            val stack = Stack()
            stack.addActor(labelWithOutlineC(o1, -1f, 0f))
            stack.addActor(labelWithOutlineC(o2, 1f, 0f))
            stack.addActor(labelWithOutlineC(o3, 0f, -1f))
            stack.addActor(labelWithOutlineC(o4, 0f, 1f))
            stack.addActor(main)
            return stack
        }

        /** Строка статистики без иконки: жирный label + обычный value */
        private fun statRow(labelName: String, value: String, skin: Skin): com.badlogic.gdx.scenes.scene2d.ui.Table {
            val row = com.badlogic.gdx.scenes.scene2d.ui.Table(skin)
            row.left()
            row.add(labelWithOutline("$labelName ", true, skin, statFontScale)).left()
            row.add(labelWithOutline(value, false, skin, statFontScale)).left()
            return row
        }

        /** Строка статистики с иконкой: иконка + value с fontScale */
        private fun statRowWithIcon(
            iconPath: String,
            value: String,
            skin: Skin
        ): com.badlogic.gdx.scenes.scene2d.ui.Table {
            val row = com.badlogic.gdx.scenes.scene2d.ui.Table(skin)
            row.left()
            if (Gdx.files.internal(iconPath).exists()) {
                val img = Image(TextureRegionDrawable(TextureRegion(statIconTextures.getOrPut(iconPath) { Texture(iconPath) })))
                img.setSize(statIconSize, statIconSize)
                row.add(img).padRight(6f).left()
            }
            row.add(labelWithOutline(value, false, skin, statFontScale)).left()
            return row
        }

        /** Разделитель */
        private fun separator(): Image {
            return Image(DrawUtils.generateDrawableColor(Color(0.22f, 0.22f, 0.24f, 1f))).apply {
                setSize(1f, 2f)
            }
        }

        /**
         * Level is clamped to 1..100 for display. The bar shows PlayerLevel.levelProgress01 on a
         * 0..1 range in 0.02 steps. Without a Player, HP reads 0/0, the hunger, thirst, radiation,
         * bleeding and cold rows are left out, and armour comes from the equipped armour item or
         * shows «нет брони».
         */
        private fun buildStatsPanel(hero: Hero, player: Player?) {
            statsInner.clear()
            statsInner.top().left()
            statsInner.defaults().pad(1f).left()
            val lvl = hero.level.coerceIn(1, 100)
            val lvlRow = Table(skin)
            lvlRow.left()
            lvlRow.add(statRow("Уровень", lvl.toString(), skin)).left().padRight(8f)
            val rewardsBtn = TextButton("Награды", skin)
            rewardsBtn.label.setFontScale(0.78f)
            rewardsBtn.touchable = Touchable.enabled
            // The capture listener fires on touch down, before the button's own listeners, so the
            // rewards popup opens on press rather than release.
            rewardsBtn.addCaptureListener(object : InputListener() {
                override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    onOpenLevelRewards()
                    return true
                }
            })
            lvlRow.add(rewardsBtn).height(28f).left()
            statsInner.add(lvlRow).left().row()
            // 300 wide, the same width as the stats column.
            val progress = PlayerLevel.levelProgress01(hero.combatExp, hero.survivalExp, hero.supportExp, hero.level)
            val levelProgressWidth = statsPanelWidth
            val barStyle = ProgressBar.ProgressBarStyle().apply {
                background = DrawUtils.generateDrawableColor(Color(0.12f, 0.12f, 0.12f, 1f))
                knobBefore = DrawUtils.generateDrawableColor(Color(0.45f, 0.55f, 0.35f, 1f))
            }
            val levelBar = ProgressBar(0f, 1f, 0.02f, false, barStyle).apply {
                setSize(levelProgressWidth, 10f)
                value = progress
            }
            statsInner.add(levelBar).width(levelProgressWidth).left().padTop(3f).padBottom(8f).row()
            statsInner.add(separator()).growX().height(2f).padTop(2f).padBottom(4f).row()
            // Negative values show as 0. Without a Player both values are 0, but their rows are
            // skipped anyway.
            val golod = player?.golod?.coerceAtLeast(0f)?.toInt() ?: 0
            val zhazda = player?.zhazda?.coerceAtLeast(0f)?.toInt() ?: 0
            // HP в виде "cur/max".
            val hpLine = if (player != null) {
                val cur = player.life.life.toInt().coerceAtLeast(0)
                // Current HP is at least 0 and max HP at least 1, so a Player with 0 max life
                // shows «0/1».
                val max = player.life.maxLife.toInt().coerceAtLeast(1)
                "$cur/$max"
            } else {
                "0/0"
            }
            statsInner.add(statRowWithIcon("ui/iconhp.png", hpLine, skin)).left().row()
            statsInner.add(statRowWithIcon("ui/iconstamina.png", hero.stamina.toString(), skin)).left().row()
            // Доп. индикаторы берём с активного игрока (player), а не с hero.*.
            if (player != null) {
                statsInner.add(statRowWithIcon("ui/icongolod.png", golod.toString(), skin)).left().row()
                statsInner.add(statRowWithIcon("ui/iconzhazhda.png", zhazda.toString(), skin)).left().row()
                statsInner.add(statRowWithIcon("ui/iconrad.png", player.radiation.toInt().toString(), skin)).left().row()
                statsInner.add(statRowWithIcon("ui/iconkrovotech.png", player.krovotech.toInt().toString(), skin)).left().row()
                statsInner.add(statRowWithIcon("ui/iconholod.png", player.holod.toInt().toString(), skin)).left().row()
            }
            statsInner.add(separator()).growX().height(2f).padTop(4f).padBottom(4f).row()
            if (player != null) {
                val f = player.fizarmor
                val e = player.ellarmor
                val p = player.pullarmor
                // When all three protections are zero, a single dash row replaces the three icon
                // rows.
                if (f == 0 && e == 0 && p == 0) {
                    statsInner.add(statRow("Защита", "—", skin)).left().row()
                } else {
                    statsInner.add(statRowWithIcon("ui/iconmutant.png", f.toString(), skin)).left().row()
                    statsInner.add(statRowWithIcon("ui/iconelectro.png", e.toString(), skin)).left().row()
                    statsInner.add(statRowWithIcon("ui/iconpulestoy.png", p.toString(), skin)).left().row()
                }
            } else {
                // Reached only when no live Player exists, so these values come from the equipped
                // armour item rather than from combat state.
                val armor = hero.inventory.armor
                if (armor != null) {
                    statsInner.add(statRowWithIcon("ui/iconmutant.png", armor.fizarmor.toString(), skin)).left().row()
                    statsInner.add(statRowWithIcon("ui/iconelectro.png", armor.ellarmor.toString(), skin)).left().row()
                    statsInner.add(statRowWithIcon("ui/iconpulestoy.png", armor.pullarmor.toString(), skin)).left().row()
                } else {
                    statsInner.add(statRow("Защита", "нет брони", skin)).left().row()
                }
            }
            statsInner.add(separator()).growX().height(2f).padTop(4f).padBottom(4f).row()
            statsInner.add(statRow("Репутация", hero.repaBar.toString(), skin)).left().row()
        }

        /**
         * Uses the two largest units. 90,061,000 ms is 90,061 s, 1,501 min, 25 h and 1 day, giving
         * «1 д 1 ч»; 59,000 ms gives «59 сек». Zero or negative input gives a dash.
         */
        private fun formatPremiumTimeLeft(ms: Long): String {
            if (ms <= 0L) return "—"
            val totalSec = (ms / 1000L).toInt()
            val minutes = totalSec / 60
            val hours = minutes / 60
            val days = hours / 24
            return when {
                days >= 1 -> "$days д ${hours % 24} ч"
                hours >= 1 -> "$hours ч ${minutes % 60} мин"
                minutes >= 1 -> "$minutes мин"
                else -> "$totalSec сек"
            }
        }

        /**
         * With no hero, only a notice is shown. The premium banner needs both the active flag and
         * an end time still in the future. After it come the wear block, a 2-wide divider and the
         * stats panel, capped at 499 high.
         */
        private fun refreshDetail() {
            detailTable.clear()
            val hero = gameState.hero
            if (hero == null) {
                detailTable.add(Label("Персонаж не загружен.", skin)).grow().left().top()
                return
            }
            // Баннер с оставшимся временем премиума.
            if (hero.premiumActive && hero.premiumUntilMs > System.currentTimeMillis()) {
                val left = hero.premiumUntilMs - System.currentTimeMillis()
                val text = formatPremiumTimeLeft(left)
                val premiumLabel = Label("Премиум: до конца $text", skin).apply {
                    color = Color(0.95f, 0.85f, 0.35f, 1f)
                }
                detailTable.add(premiumLabel).left().padBottom(4f).row()
            }

            // Слева: блок ношения.
            buildWearBlock(hero)
            // expandX and expandY give the wear block the remaining space and centre it there,
            // pushing the stats column to the right.
            detailTable.add(wearGroup).size(204f, 204f).padRight(6f).expandX().expandY().center()

            // Линия-разделитель (вертикальная) между блоком ношения и ТТХ.
            val sep = Image(DrawUtils.generateDrawableColor(Color(0.15f, 0.15f, 0.15f, 1f)))
            detailTable.add(sep).width(2f).growY().padLeft(2f).padRight(2f)

            val hero2 = hero
            // Данные статистики берём с активного игрока, если он найден.
            val activePlayer = gameState.remoteObjectProcessor.getObject(hero2.playerId) as? Player

            buildStatsPanel(hero2, activePlayer)
            statsInner.pack()
            detailTable.add(statsInner).width(statsPanelWidth).maxHeight(499f).left().top()
        }

        fun update() {
            refreshDetail()
        }

        private fun labelWithOutlineC(l: Label, dx: Float, dy: Float): Container<Label> {
            return Container<Label>(l).padLeft(dx).padBottom(dy)
        }
    }

    /**
     * Active quest list on the left; on the right, track and abandon buttons above a scrolling
     * description with progress lines. update fingerprints the quest ids, the inventory and the
     * kill and bounty counters, and rebuilds the list only when the fingerprint or
     * selectionVersion changes. Titles and descriptions are read from quests/quest<id>.json on
     * every rebuild, except quest 500, whose text comes from QuestProgressLines.
     */
    class QuestsPage(
        val gameState: GameState,
        val hud: Hud,
        private val uiSkin: Skin,
        private val contentW: Float,
        private val contentH: Float
    ) : Table(uiSkin) {
        private var lastHash = 0
        private var lastSelectionVersion: Int = -1
        private val listTable = Table(uiSkin)
        var selectedQuestId: Int? = null
        var selectionVersion = 0

        private val leftColW = 220f

        private val dividerW = 3f
        /**
         * With 641 content width this is 641 − 220 − 3 − 16 = 402. The description label gets 24
         * less, 378.
         */
        private val rightColW = contentW - leftColW - dividerW - 16f

        private val descLabel = Label("Выберите задание из списка.", uiSkin).apply {
            setWrap(true)
            setAlignment(Align.topLeft)
            setFontScale(1.15f)
            setColor(Color(0.85f, 0.82f, 0.78f, 1f))
        }
        private val descWrapTable = Table(uiSkin).apply {
            add(descLabel).width(rightColW - 24f).left().top()
        }
        private val questBtnRowH = 56f
        /**
         * 523 − 104 = 419 for the standard content height, never less than 96.
         */
        private val descScrollH = (contentH - 104f).coerceAtLeast(96f)
        private val questActionTable = Table(uiSkin).apply {
            left()
            defaults().pad(4f).left()
            touchable = Touchable.enabled
        }
        private val descScroll = ScrollPane(descWrapTable, uiSkin).apply {
            setFadeScrollBars(false)
            setScrollingDisabled(true, false)
            setFlickScroll(false)
            setScrollBarTouch(true)
            setCancelTouchFocus(false)
            setOverscroll(false, false)
            setClamp(true)
        }
        private val descPanel = Table(uiSkin).apply {
            top().left()
            background = DrawUtils.generateDrawableColor(Color(0.14f, 0.13f, 0.12f, 0.98f))
            pad(12f)
            add(questActionTable).fillX().height(questBtnRowH).padBottom(8f).left().row()
            add(descScroll).width(rightColW + 8f - 24f).height(descScrollH).top().left()
        }
        private val jsonReader = JsonReader()

        private val questBg = Color(0.2f, 0.18f, 0.16f, 0.98f)
        private val questBorder = Color(0.38f, 0.35f, 0.32f, 1f)
        private val questSelected = Color(0.28f, 0.25f, 0.22f, 0.98f)
        private val questText = Color(0.75f, 0.9f, 0.75f, 1f)

        /**
         * Quests in this set get an abandon button that is disabled and half transparent.
         */
        private val noAbandonQuestIds = setOf(13, 101, 102, 100)

        init {
            top().left()
            touchable = Touchable.enabled
            background = DrawUtils.generateDrawableColor(Color(0.17f, 0.15f, 0.13f, 0.98f))
            pad(8f)

            listTable.top().left()
            val listScroll = ScrollPane(listTable, uiSkin).apply {
                setFadeScrollBars(false)
                setScrollingDisabled(true, false)
                setFlickScroll(false)
                setScrollBarTouch(true)
                setCancelTouchFocus(false)
                setOverscroll(false, false)
                setClamp(true)
            }

            val leftPanel = Table(uiSkin).apply {
                background = DrawUtils.generateDrawableColor(Color(0.14f, 0.13f, 0.12f, 0.98f))
                pad(6f)
                add(Label("Задания", uiSkin).apply {
                    setFontScale(1.1f)
                    setColor(Color(0.9f, 0.88f, 0.82f, 1f))
                }).left().padBottom(6f).row()
                add(listScroll).grow()
            }

            val divider = Image(DrawUtils.generateDrawableColor(Color(0.35f, 0.32f, 0.3f, 1f)))

            add(leftPanel).size(leftColW, contentH - 16f).top().left().padRight(0f)
            add(divider).width(dividerW).growY().padLeft(4f).padRight(4f)
            add(descPanel).size(rightColW + 8f, contentH - 16f).growY().top().left()
        }

        /**
         * Zeroing lastHash makes the next update rebuild after a resize instead of keeping rows
         * laid out for the old size.
         */
        override fun sizeChanged() {
            super.sizeChanged()
            lastHash = 0
        }

        /**
         * With no selection it resets to the prompt and removes the action buttons. Otherwise the
         * description comes from the quest file, or for quest 500 with a hero from
         * barBountyDescription; a blank one shows «Нет описания.». Progress lines follow, with a
         * tick when done and a bullet otherwise. Track and abandon buttons appear only while the
         * hero still has the quest.
         */
        private fun refreshDetail() {
            val id = selectedQuestId ?: run {
                descLabel.setText("Выберите задание из списка.")
                descWrapTable.clearChildren()
                descWrapTable.add(descLabel).width(rightColW - 24f).left().top()
                questActionTable.clearChildren()
                return
            }
            val hero = gameState.hero
            // Quest 500 builds its description from the hero's state instead of the quest file
            val desc = if (id == 500) {
                // Without a hero, quest 500 falls back to the quest file like any other id.
                hero?.let { QuestProgressLines.barBountyDescription(it) } ?: run {
                    val f = Gdx.files.internal("quests/quest$id.json")
                    if (f.exists()) jsonReader.parse(f).getString("descriptions", "") else ""
                }
            } else {
                val f = Gdx.files.internal("quests/quest$id.json")
                if (f.exists()) jsonReader.parse(f).getString("descriptions", "") else ""
            }
            val progressLines = hero?.let { QuestProgressLines.buildQuestProgressLines(id, it) } ?: emptyList()
            descLabel.setText(if (desc.isBlank()) "Нет описания." else desc)
            descWrapTable.clearChildren()
            descWrapTable.top().left()
            descWrapTable.add(descLabel).width(rightColW - 24f).left().top().row()
            if (progressLines.isNotEmpty()) {
                val sep = Image(DrawUtils.generateDrawableColor(Color(0.22f, 0.22f, 0.24f, 1f)))
                descWrapTable.add(sep).growX().height(2f).padTop(10f).padBottom(8f).row()
                val title = Label("Прогресс", uiSkin).apply {
                    setColor(Color(0.92f, 0.9f, 0.84f, 1f))
                    setFontScale(1.05f)
                }
                descWrapTable.add(title).left().padBottom(4f).row()
                for ((text, done) in progressLines) {
                    val lbl = Label((if (done) "✓ " else "• ") + text, uiSkin).apply {
                        setColor(if (done) Color(0.45f, 0.95f, 0.55f, 1f) else Color(0.95f, 0.86f, 0.5f, 1f))
                        setWrap(true)
                    }
                    descWrapTable.add(lbl).width(rightColW - 24f).left().top().padBottom(2f).row()
                }
            }
            questActionTable.clearChildren()
            questActionTable.left()
            questActionTable.defaults().pad(4f).left()
            // == true treats a missing hero the same as a quest the hero lacks, so no buttons are
            // shown.
            if (gameState.hero?.quests?.contains(id) == true) {
                val btnRow = Table(uiSkin)
                val trackBtn = TextButton(
                    if (gameState.hudTrackedQuestId == id) "Не отслеживать" else "Отследить",
                    uiSkin
                ).apply { touchable = Touchable.enabled }
                trackBtn.addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent?, x: Float, y: Float) {
                        Sounds.playClick()
                        // -1 means no quest is tracked, so clicking on the tracked quest clears
                        // tracking. Bumping selectionVersion makes the next update rebuild the
                        // list, which moves the ★ marker.
                        if (gameState.hudTrackedQuestId == id) gameState.hudTrackedQuestId = -1
                        else gameState.hudTrackedQuestId = id
                        selectionVersion++
                        refreshDetail()
                    }
                })
                // QuestAbandonClickListener receives canAbandon, this page and the quest id.
                val canAbandon = !noAbandonQuestIds.contains(id)
                val abandonBtn = TextButton("Отказаться", uiSkin).apply {
                    touchable = Touchable.enabled
                    isDisabled = !canAbandon
                    if (!canAbandon) color.a = 0.45f
                }
                abandonBtn.addListener(QuestAbandonClickListener(canAbandon, this, id))
                btnRow.add(trackBtn).padRight(10f)
                btnRow.add(abandonBtn)
                questActionTable.add(btnRow).left().padTop(4f)
            }
        }

        /**
         * Returns when no hero is loaded. With the same quests, inventory and counters and no new
         * click, the rows built earlier are kept.
         */
        fun update() {
            val hero = gameState.hero ?: return

            val questIds = hero.quests
                .toList()
                .sorted()

            // Fingerprint of quest-relevant state: the list is rebuilt only when it changes.
            var invHash = 1
            // Types, counts and, for Impl.Item, lootMobLevel all feed the hash, so gaining or
            // losing a quest item causes a rebuild.
            for (idx in 0 until hero.inventory.items.size) {
                val it = hero.inventory.items[idx]
                invHash = invHash * 31 + it.template.typeItem.hashCode()
                invHash = invHash * 31 + it.count
                if (it is Impl.Item) invHash = invHash * 31 + it.lootMobLevel
            }

            // A weighted sum of kill counters, money, the kill baselines of several quests and the
            // bar bounty JSON. A change in any of them alters the fingerprint, although two
            // changes can cancel out.
            val counterHash =
                hero.killsKaban * 31 * 31 +
                    hero.killsDog * 31 +
                    hero.killsZombie +
                    hero.killsBandit * 17 +
                    hero.money +
                    hero.barmanDogsKillsStart +
                    hero.popKabanKillsStart +
                    hero.popDogKillsStart +
                    hero.tutorialDogKillsStart +
                    hero.tutorialKabanKillsStart +
                    hero.barBountyJson.hashCode()

            var h = 1
            for (id in questIds) h = h * 31 + id
            h = h * 31 + invHash * 31 + counterHash

            // Both conditions must hold to skip the rebuild. A click bumps selectionVersion, so
            // the list is rebuilt even when the game state fingerprint is unchanged.
            if (h == lastHash && selectionVersion == lastSelectionVersion) return
            lastHash = h
            lastSelectionVersion = selectionVersion

            // A selected quest that is no longer active is dropped before the list is rebuilt, and
            // refreshDetail then shows the prompt.
            if (selectedQuestId != null && !questIds.contains(selectedQuestId)) {
                selectedQuestId = null
            }

            listTable.clear()
            listTable.defaults().left().growX().pad(0f)

            if (questIds.isEmpty()) {
                listTable.add(Label("Нет активных заданий.", uiSkin).apply {
                    setFontScale(1.08f)
                    color = Color(0.70f, 0.68f, 0.65f, 1f)
                }).pad(8f).row()
                refreshDetail()
                return
            }

            for (id in questIds) {
                val title = if (id == 500) {
                    val barTitle = QuestProgressLines.barBountyTitle(hero)
                    if (barTitle.isNotBlank()) barTitle else "Помощь бару"
                } else {
                    val fileName = "quests/quest${id}.json"
                    val questFile = Gdx.files.internal(fileName)
                    if (questFile.exists()) {
                        val root = jsonReader.parse(questFile)
                        root.getString("title", "Задание #$id")
                    } else {
                        "Задание #$id"
                    }
                }

                val isSelected = selectedQuestId == id

                // Each row is a one-unit border table holding a clickable inner table. The label
                // ignores touches, so clicks land on the inner table. userObject records the quest
                // id on the row.
                val row = Table().apply {
                    pad(1f)
                    background = DrawUtils.generateDrawableColor(questBorder)
                    userObject = id

                    val star = if (gameState.hudTrackedQuestId == id) "★ " else ""
                    val pickId = id
                    val bgCol = if (isSelected) questSelected else questBg
                    add(Table(uiSkin).apply {
                        touchable = Touchable.enabled
                        background = DrawUtils.generateDrawableColor(bgCol)
                        left()
                        add(
                            Label("  •  " + star + title, uiSkin).apply {
                                setFontScale(1.12f)
                                color = questText
                                setWrap(true)
                                setAlignment(Align.left)
                                touchable = Touchable.disabled
                            }
                        ).pad(10f, 12f, 10f, 12f).left().growX()
                        addListener(object : ClickListener() {
                            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                                Sounds.playClick()
                                selectedQuestId = pickId
                                selectionVersion++
                                refreshDetail()
                                // update runs straight away, so the new highlight shows without
                                // waiting for the next frame. The bumped selectionVersion makes it
                                // rebuild even though the fingerprint is the same.
                                update()
                            }
                        })
                    }).growX()
                }

                listTable.add(row).growX().padBottom(4f).row()
            }

            refreshDetail()
        }
    }

    /**
     * Layout numbers in PDA pixels with a bottom-left origin, except the BTN_* segments, which
     * count down from the top edge of the background.
     */
    companion object {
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
        /**
         * NAV_X + NAV_SHIFT_X = -11, NAV_SHIFT_Y = -10 and NAV_W = 201 are the values written as
         * literals in the tab button bounds.
         */
        private const val NAV_W = 201f

        // Ручная поправка положения кнопок меню ПДА и правых кнопок.
        private const val NAV_SHIFT_X = -12f
        private const val NAV_SHIFT_Y = -10f
        private const val RIGHT_SHIFT_X = 0f
        private const val RIGHT_SHIFT_Y = 0f

        // Вертикальные отрезки кнопок вкладок (y1, y2), отсчитанные от верхнего края фона.
        private val BTN_MAP = floatArrayOf(36f, 104f)
        /**
         * Each pair is (top, bottom) in pixels from the top edge of the background; segTopToSceneY
         * turns it into a y and a height.
         */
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
        /**
         * Each step is the cell size plus one, the one-pixel gap between cells on the sheet.
         * COL_UP and COL_DOWN below are the idle and pressed columns.
         */
        private const val BIG_STEP_X = 109
        private const val BIG_STEP_Y = 44
        private const val COL_UP = 0
        private const val COL_DOWN = 2

        // Маленькие кнопки масштаба/закрытия из того же PNG (нижние строки).
        private const val SMALL_START_Y = 396
        /**
         * Small cells use the same one-pixel gap. Their rows are close, plus and minus in that
         * order, matching the smallRow values passed in init.
         */
        private const val SMALL_CELL_W = 48
        private const val SMALL_CELL_H = 32
        private const val SMALL_STEP_X = 49
        private const val SMALL_STEP_Y = 33
        private const val SMALL_ROW_CLOSE = 0
        private const val SMALL_ROW_PLUS = 1
        private const val SMALL_ROW_MINUS = 2

        private const val SMALL_COL_UP = 1
        private const val SMALL_COL_DOWN = 3

    /**
     * Stores the branch in the shared ref, then redraws the grid: the experience line, then each
     * skill group under its title with a faint line between groups, five icons per row. free is
     * exp minus spent, never negative; exp 120 with spent 150 shows «Опыт Бой: 120 (Свободно: »
     * and «0)». Skills without a loaded icon get no cell.
     */
    internal fun buildSkillsPageRebuild(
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
        currentSkillsBranch.element = branch
        contentTable.clearChildren()

        val h = pdaDialog.gameState.hero
        val (exp, spent) = when (branch) {
            SkillsRepo.Branch.COMBAT   -> Pair(h?.combatExp ?: 0, h?.combatExpSpent ?: 0)
            SkillsRepo.Branch.SURVIVAL -> Pair(h?.survivalExp ?: 0, h?.survivalExpSpent ?: 0)
            SkillsRepo.Branch.SUPPORT  -> Pair(h?.supportExp ?: 0, h?.supportExpSpent ?: 0)
        }
        val free = (exp - spent).coerceAtLeast(0)

        val branchName = when (branch) {
            SkillsRepo.Branch.COMBAT -> "Бой"
            SkillsRepo.Branch.SURVIVAL -> "Выживание"
            SkillsRepo.Branch.SUPPORT -> "Поддержка"
        }
        expPrefixLabel.setText("Опыт $branchName: $exp (Свободно: ")
        expFreeLabel.setText("$free)")

        val skills = SkillsRepo.allByBranch(branch)
        if (skills.isEmpty()) {
            contentTable.add(Label("Пока нет умений в этой ветке.", skin).apply { color = Color.GRAY }).padTop(16f).row()
            return
        }

        // Группы по названию
        val grouped = skills.groupBy { it.group }
        // groupBy keeps groups in the order of their first appearance in the list from SkillsRepo,
        // so that list's order decides the order of the sections.
        var firstGroup = true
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
                    // Icons are tinted green when learned, white when affordable with the branch's
                    // free experience, and grey otherwise. With no hero every icon is grey.
                    val canAfford = (h != null) && (free >= sd.price)
                    val icon = SkillsRepo.icons[sd.id]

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
                        // "Изучено" based on that value until this page is built again.
                        windowBorder.addListener(SkillInfoClickListener(pdaDialog, sd, learned, skin))
                        iconsRow.add(windowBorder).size(cellSize, cellSize)
                    }
                }

                // добиваем до N колонок пустыми ячейками
                val fill = (perksPerRow - row.size).coerceAtLeast(0)
                // A short last row is padded with transparent cells to perksPerRow, so 3 skills
                // get 2 empty cells and the rows keep one width.
                repeat(fill) {
                    val emptyCell = Table(skin).apply {
                        background = DrawUtils.generateDrawableColor(Color(0f, 0f, 0f, 0f))
                    }
                    iconsRow.add(emptyCell).size(cellSize, cellSize)
                }

                contentTable.add(iconsRow).left().row()
            }
        }
    }

    /**
     * Returns null for a blank path or a missing file, so such an entry leaves no gap. Each call
     * creates a new Texture, even for a path loaded before, and registers it for disposal in
     * remove. The existence check is printed to standard output.
     */
    private fun buildHelpPageLoadPageImage(pdaDialog: PdaDialog, path: String): Image? {
        if (path.isBlank()) return null
        val f = Gdx.files.internal(path)
        // проверяем существование файла
        println("HELP IMG: $path exists=${f.exists()}")

        if (!f.exists()) return null

        val tex = Texture(f)
        pdaDialog.helpTexturesToDispose += tex   // <-- сохраняем
        val img = Image(TextureRegionDrawable(TextureRegion(tex)))
        img.setScaling(Scaling.fit)
        return img
    }

    /**
     * Draws the page at currentPageIdx of the section at currentSectionIdx, clamping the page
     * index into range first. With 3 pages, index 5 becomes 2 and shows «3/3» with next disabled;
     * index -1 becomes 0 with previous disabled. A section with no pages shows a notice and
     * disables both arrows.
     */
    internal fun buildHelpPageRender(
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
        // An index past the end of sections gives null, and then nothing is redrawn.
        val sec = sections[currentSectionIdx.element] ?: return
        val secTitle = sec.getString("title", "Раздел")
        val pages = sec.get("pages")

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
        // The clamped value is written back to the shared ref, so the arrow listeners continue
        // from the page actually shown.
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

        val singleImg = page.getString("image", "")
        // Images come from the page's single image string and then from its images array, each
        // shown at 381×220 with fit scaling.
        if (singleImg.isNotBlank()) {
            buildHelpPageLoadPageImage(pdaDialog, singleImg)?.let {
                imagesBox.add(it).width(381f).height(220f).left().row()
            }
        }

        val imgsArr = page.get("images")
        if (imgsArr != null && imgsArr.isArray) {
            for (i in 0 until imgsArr.size) {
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
        // The arrows disable at the ends, and a one-page section disables both. The scroll that
        // follows targets y = content height because scene2d y grows upward, so that value is the
        // top of the page.
        btnPrev.isDisabled = (currentPageIdx.element == 0)
        btnNext.isDisabled = (currentPageIdx.element == pages.size - 1)

        // прокрутка вверх
        rightScroll.scrollTo(0f, contentRight.height, 0f, 0f)
    }

    /**
     * Clears and refills the section list with one button per section, titled from the JSON or
     * «Раздел n» counted from 1. Only the current section's button starts checked. Each listener
     * gets its own section index plus every ref and widget the renderer takes.
     */
    internal fun buildHelpPageRebuildLeftMenu(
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
            val t = sec.getString("title", "Раздел ${si + 1}")
            val b = TextButton(t, skin)
            b.isChecked = (si == currentSectionIdx.element)
            b.addListener(HelpPageSectionListener(currentSectionIdx, si, currentPageIdx, leftList, sections, skin, pageTitle, pageText, imagesBox, pageCounter, btnPrev, btnNext, rightScroll, contentRight, pdaDialog))
            leftList.add(b).height(38f).left().row()
        }
    }

    // ----------------------------------------------------
    // СКИДКА
    // ----------------------------------------------------
    private fun buildDonatePagePremiumDiscountPercent(code: String): Int? {
        // Only premium_30d gets a badge. It is worked out against a reference price of 1071.4286:
        // (1071.43 − 900) × 100 / 1071.43 = 16, shown as «−16%». Every other code returns null and
        // shows no badge.
        return if (code == "premium_30d") {
            val oldPrice = 1071.4286f
            val newPrice = 900f
            val percent = ((oldPrice - newPrice) * 100f / oldPrice).roundToInt()
            percent.coerceAtLeast(0)
        } else null
    }

        /**
         * Adds one shop card to itemsTable: icon, a thin line, the wrapped title, the price with
         * an anomalite icon and an optional discount badge, inside a dark card and a one-unit
         * frame of cellW × donateCardH. A click opens a ConfirmDialog on the hud's stage. Its
         * callback receives the flag value passed in, its setter, the price, the type and the
         * code.
         */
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

            // item and equipment draw the icon from ItemsRepo by code; every other type loads
            // iconPath as a new Texture.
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
                add(card).size(cellW, donateCardH)

                // Клик открывает подтверждение покупки
                addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent?, x: Float, y: Float) {
                        val confirmText =
                            when (type) {
                                "equipment" -> {
                                    // Armour templates list their three protection values before
                                    // the question. Other equipment templates fall back to the
                                    // plain «Купить» question.
                                    val tpl = ItemsRepo.getByCode(code)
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
                                    // An unrecognised premium code leaves the duration empty, but
                                    // the benefit list and the price question still show.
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

                        // The purchase result goes to DonatePurchaseCallback, and the confirmation
                        // is shown on the hud's stage, not the PDA's.
                        confirmDialog.setOnResult(DonatePurchaseCallback(purchaseInFlight, hud, gameState, price, setPurchaseInFlight, type, code))
                        confirmDialog.show(hud.stage)

                        super.clicked(event, x, y)
                    }
                })
            }
            itemsTable.add(windowBorder).size(cellW, donateCardH).top().center()
        }

        /**
         * Cards wrap after two per row, so five items give rows of 2, 2 and 1. An index outside
         * the catalogue shows the empty-section notice.
         */
        @Suppress("KotlinConstantConditions")
        internal fun buildDonatePageRebuildDonateItems(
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
            itemsTable.clear()
            // getOrNull turns an out-of-range section index into an empty list instead of an
            // exception.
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
            for ((title, iconPath, rest) in sectionItems) {
                val (price, code, type) = rest
                // Computed per code, so within the premium section only the 30-day card gets a
                // badge.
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
                    DonatePurchaseFlagSetter(dialog),
                    disc
                )

                // col counts the cards in the current row and resets after the row break.
                col++
                if (col == 2) { // ← фиксированно 2 столбца
                    itemsTable.row()
                    col = 0
                }
            }
        }
    }
}
