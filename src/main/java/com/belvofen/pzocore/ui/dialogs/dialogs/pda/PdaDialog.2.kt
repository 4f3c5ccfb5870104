package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzoprotocol.GetHeroDataRequestBin

class PdaDialog : ClosableDialog() {

    internal lateinit var gameState: GameState
    private lateinit var mapWidget: PdaMapWidget
    private lateinit var contentContainer: Table


    private var firstFrame = false

    // ---- sprite tabs (кнопки “панелька”) ----
    private val spriteBig   = com.badlogic.gdx.graphics.Texture("pda/pda_buttons_big.png")
    private val spriteSmall = com.badlogic.gdx.graphics.Texture("pda/pda_buttons_small.png")
    private val spriteStatisticBtn = com.badlogic.gdx.graphics.Texture("pda/pda_buttons_big_statistic.png")

    // ========================
    // SPRITE META / HELPERS
    // ========================
    private companion object {
        // размер одного кадра
        const val BIG_W = 201
        const val BIG_H = 16

        const val STATISTIC_BTN_W = 201
        const val STATISTIC_BTN_H = 24
    }

    /**
     * A value of -1 can never match a real scale or size, so the first call always applies.
     */
    private var lastAppliedScale: Float = -1f
    private var lastWorldW: Float = -1f
    private var lastWorldH: Float = -1f

    private val bigRegions: Array<Array<TextureRegion>> = slice(
        texture = spriteBig,
        frameW = BIG_W,
        frameH = BIG_H
    )

    private val smallRegions: Array<Array<TextureRegion>> = slice(
        texture = spriteSmall,
        frameW = 12,
        frameH = 12
    )

    private val statisticBtnRegions: Array<Array<TextureRegion>> = slice(
        texture = spriteStatisticBtn,
        frameW = STATISTIC_BTN_W,
        frameH = STATISTIC_BTN_H
    )


    private fun statisticBtnRegion(colIndex: Int): TextureRegion {
        // Only row 0 is read. Column 0 is the normal image and column 2 serves as both pressed and
        // checked, so colIndex must be below the column count.
        return statisticBtnRegions[0][colIndex]  // единственная строка
    }

    /**
     * Integer division drops any partial frame at the right or bottom edge. Each cell is copied
     * into its own TextureRegion.
     */
    private fun slice(
        texture: Texture,
        frameW: Int,
        frameH: Int
    ): Array<Array<TextureRegion>> {

        val tmp = TextureRegion(texture)

        val cols = texture.width / frameW
        val rows = texture.height / frameH

        return tmp.split(frameW, frameH).let { grid ->
            Array(rows) { r ->
                Array(cols) { c ->
                    TextureRegion(grid[r][c])
                }
            }
        }
    }

    private fun bigRegion(row: Int, col: Int): TextureRegion {
        return bigRegions[row][col]
    }

    private fun smallRegion(row: Int, col: Int): TextureRegion {
        return smallRegions[row][col]
    }

    private fun seg(topSeg: Int, bottomSeg: Int): FloatArray =
        floatArrayOf(topSeg.toFloat(), bottomSeg.toFloat())

    // =========================
    // TAB ENUM + ORDER
    // =========================

    enum class Tab(val enabled: Boolean = true) {
        // GROUPS is the only disabled tab. Its button is drawn faded and ignores clicks.
        MAP(true),
        CHAT(true),
        ONLINE(true),
        SKILLS(true),
        GROUPS(false),
        QUESTS(true),
        DONATE(true),
        HELP(true),
        SETTINGS(true)
    }

    // ========================
    // TAB BUTTON HELPERS
    // ========================

    private val tabActors = LinkedHashMap<Tab, Actor>()
    private lateinit var currentTab: Tab

    private var chatPage: ChatPage? = null
    private var onlinePage: OnlinePage? = null

    private var questsPage: QuestsPage? = null

    private var openWithDonateTab = false

    private var questsRefreshInFlight = false
    private var lastQuestsRefreshMs = 0L

    private var mailRefreshInFlight = false
    private var lastMailRefreshMs = 0L

    private val helpTexturesToDispose = ArrayList<Texture>()

    private val tabButtons = ArrayList<TabButtonMeta>()

    /**
     * Help textures are freed on every hide. Clearing the list keeps a later hide from disposing
     * them twice.
     */
    override fun hide() {
        super.hide()
        helpTexturesToDispose.forEach { it.dispose() }
        helpTexturesToDispose.clear()
    }

    private class TabButtonMeta(
        val tab: Tab,
        val button: ImageButton
    )

    override fun act(delta: Float) {
        super.act(delta)
        applyResponsiveScaleIfNeeded()
        /**
         * The starting tab is chosen once, on the first act. The donate flag makes this keep
         * DONATE instead of resetting to MAP.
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
         * currentTab is lateinit, so this throws unless switchTo ran first. showDonateTab
         * guarantees that by calling it before show().
         */
        when (currentTab) {
            Tab.MAP     -> mapWidget.updateFromGameState()
            Tab.CHAT    -> chatPage?.update()
            Tab.ONLINE  -> onlinePage?.update()
            Tab.QUESTS  -> questsPage?.update()
            else -> {}
        }
    }

    override fun show(stage: Stage?): Dialog? {
        val d = super.show(stage)
        applyResponsiveScaleIfNeeded(force = true)
        return d
    }

    fun showDonateTab(stage: Stage?) {
        // switchTo runs before show so that currentTab is set before the first act reads it.
        openWithDonateTab = true
        switchTo(Tab.DONATE)
        show(stage)
    }

    /**
     * The dialog is laid out at a fixed 980x621 size and then scaled to fit. For example, a world
     * of 800x600 gives sx ≈ 0.816 and sy ≈ 0.966, so s ≈ 0.816 and the origin is about (0, 46.5).
     * The scale never goes above 1 and never below 0.01.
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

        // Skips the work when the scale and world size are unchanged. show() passes force because
        // the dialog has only just been given a stage.
        if (!force && s == lastAppliedScale && w == lastWorldW && h == lastWorldH) return

        lastAppliedScale = s
        lastWorldW = w
        lastWorldH = h

        setTransform(true)
        setOrigin(0f, 0f)
        setSize(baseW, baseH)
        setScale(s)
        setPosition((w - baseW * s) / 2f, (h - baseH * s) / 2f)
    }

    private fun makeTabButtonStatistic(root: WidgetGroup, tab: Tab, ySegFromTop: FloatArray) {
        val (yScene, hScene) = segTopToSceneY(ySegFromTop)

        val up   = TextureRegionDrawable(statisticBtnRegion(0))
        val down = TextureRegionDrawable(statisticBtnRegion(2))
        val chk  = TextureRegionDrawable(statisticBtnRegion(2))

        // Backgrounds are nulled so only the sprite image draws. Down and checked share one frame,
        // so the selected tab looks pressed.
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
            // The width of 201 matches one sprite frame. The -11 and -10 offsets shift the button
            // relative to the layout.
            setBounds(
                -11f,
                yScene + -10f,
                201f,
                hScene
            )
            image.setScaling(com.badlogic.gdx.utils.Scaling.stretch)

            // Disabling blocks the checked toggle, and clicked() also returns early for disabled
            // tabs. Alpha 0.45 stands in for a disabled image.
            isDisabled = !tab.enabled
            if (!tab.enabled) {
                // вариант без disabled-картинки: просто выглядит “выцветшим”
                color.set(1f, 1f, 1f, 0.45f)
            }
        }

        btn.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                if (!tab.enabled) return
                switchTo(tab)
            }
        })
        tabButtons.add(TabButtonMeta(tab, btn))

        root.addActor(btn)
    }

    /**
     * Converts a pixel span measured from the top of the 621-high layout into a y-up scene
     * position and height. For example, seg(100, 115) gives y = 505 and height = 16, because both
     * ends are counted.
     */
    private fun segTopToSceneY(ySegFromTop: FloatArray): Pair<Float, Float> {
        val topSeg = ySegFromTop[0]
        val bottomSegExclusive = ySegFromTop[1]
        val groupH = (bottomSegExclusive - topSeg) + 1f
        val groupYScene = 621f - bottomSegExclusive - 1f
        return groupYScene to groupH
    }

    private fun makeTabButton(root: WidgetGroup, tab: Tab, rowIndex: Int, ySegFromTop: FloatArray) {
        val (yScene, hScene) = segTopToSceneY(ySegFromTop)

        val up   = TextureRegionDrawable(bigRegion(rowIndex, 0))
        val down = TextureRegionDrawable(bigRegion(rowIndex, 2))
        val chk  = TextureRegionDrawable(bigRegion(rowIndex, 2))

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

        btn.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                if (!tab.enabled) return
                switchTo(tab)
            }
        })
        tabButtons.add(TabButtonMeta(tab, btn))

        root.addActor(btn)
    }

    private fun makeSmallButton(
        root: WidgetGroup,
        xScene: Float,
        yScene: Float,
        w: Float,
        h: Float,
        smallRowIndex: Int,
        onClick: () -> Unit
    ): ImageButton {
        // Small buttons use columns 1 and 3 of their row, unlike the tab buttons, which use
        // columns 0 and 2.
        val up   = TextureRegionDrawable(smallRegion(smallRowIndex, 1))
        val down = TextureRegionDrawable(smallRegion(smallRowIndex, 3))
        val chk  = TextureRegionDrawable(smallRegion(smallRowIndex, 3))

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
            it.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    onClick()
                }
            })
            root.addActor(it)
        }
    }

    /**
     * Exactly one registered button ends up checked, the one for currentTab.
     */
    private fun updateTabButtonsChecked() {
        for (meta in tabButtons) {
            meta.button.isChecked = meta.tab == currentTab
        }
    }

    private fun switchTo(tab: Tab) {
        currentTab = tab

        // Sends at most one hero-data request per 800 ms and never while one is in flight. Nothing
        // here clears the flag on a reply, so the 2 s timer is what re-enables it.
        if (tab == Tab.QUESTS) {
            val now = System.currentTimeMillis()
            // защита от слишком частых повторных запросов
            if (!questsRefreshInFlight && (now - lastQuestsRefreshMs) > 800L) {
                questsRefreshInFlight = true
                lastQuestsRefreshMs = now

                gameState.connection.send(GetHeroDataRequestBin())

                // простейший “таймаут”, чтобы флаг не залип навсегда
                com.badlogic.gdx.utils.Timer.schedule(object : com.badlogic.gdx.utils.Timer.Task() {
                    override fun run() { questsRefreshInFlight = false }
                }, 2f)
            }
        }

        if (tab == Tab.CHAT) {
            val now = System.currentTimeMillis()
            // The flag clears on the mailbox callback or after 2 s, whichever comes first. When
            // hero is null, only the timer clears it.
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

        // A tab with no actor still becomes current, so act() keeps updating its page, but the
        // content and checked buttons stay as they were.
        val actor = tabActors[tab] ?: return
        contentContainer.clearChildren()
        contentContainer.top().left()
        // внутренний pad делаем 0
        contentContainer.add(actor).size(641f, 523f).top().left().pad(0f)
        updateTabButtonsChecked()
    }

    private fun buildMapPage(skin: Skin): Actor {
        return Container<Actor>(mapWidget).apply {
            setSize(641f, 523f)
            fill()
            align(Align.topLeft)
        }
    }
}
