/*
 * A closable libGDX dialog that loads three button sprite sheets when it is built and slices each
 * one into a grid of TextureRegion frames for its tab buttons. Tab lists its sections in
 * declaration order, and the fields below hold the current tab, its actors, lazily kept pages and
 * paired in-flight and timestamp values for quest and mail refreshes.
 */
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
    /**
     * Each Texture is created in its field initializer, at the moment the dialog is constructed.
     */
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
     * These start at -1f, a value that differs from any positive scale or world size.
     */
    private var lastAppliedScale: Float = -1f
    private var lastWorldW: Float = -1f
    private var lastWorldH: Float = -1f

    /**
     * Kotlin runs property initializers in declaration order, so the sprite textures above already
     * exist when these slices run; moving them below would make slice read an uninitialized
     * texture.
     */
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


    /**
     * colIndex must stay below the sheet width divided by STATISTIC_BTN_W, or the array access
     * throws.
     */
    private fun statisticBtnRegion(colIndex: Int): TextureRegion {
        return statisticBtnRegions[0][colIndex]  // единственная строка
    }

    private fun slice(
        texture: Texture,
        frameW: Int,
        frameH: Int
    ): Array<Array<TextureRegion>> {

        val tmp = TextureRegion(texture)

        // Integer division drops any leftover pixels; for example, a 410-pixel-wide sheet with
        // 201-pixel frames yields 2 columns.
        val cols = texture.width / frameW
        val rows = texture.height / frameH

        // The grid from split is copied into new TextureRegion objects, so the returned arrays do
        // not share region objects with split's result.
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

    /**
     * Packs two segment indices into a two-element float array; for example, seg(3, 5) gives [3.0,
     * 5.0].
     */
    private fun seg(topSeg: Int, bottomSeg: Int): FloatArray =
        floatArrayOf(topSeg.toFloat(), bottomSeg.toFloat())

    // =========================
    // TAB ENUM + ORDER
    // =========================

    enum class Tab(val enabled: Boolean = true) {
        // Each entry passes its enabled flag explicitly, and only GROUPS passes false.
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
    /**
     * This must be assigned before it is first read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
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

}
