package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.JsonReader
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.quests.QuestProgressLines
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzocore.utils.Sounds
import com.belvofen.pzoresources.items.Impl

/**
 * Builds a fixed-size, closable window titled "КПК" and passes allowGameInputWhileOpen = false and
 * the message dialog to ClosableDialog.
 */
class PdaDialog(
    uiSkin: Skin,
    private val gameState: GameState,
    msg: BaseDialog
) : ClosableDialog(
    windowTitle = "КПК",
    uiSkin = uiSkin,
    resizable = false,
    withCloseButton = true,
    msgDialog = msg,
    allowGameInputWhileOpen = false,
    applyScreenScaleOverride = false
) {
    /**
     * Each tab has an enabled flag that defaults to true; GROUPS is the only entry declared with
     * enabled = false.
     */
    private enum class Tab(val enabled: Boolean = true) {
        MAP,
        CHAT,
        ONLINE,
        SKILLS,
        GROUPS(enabled = false),
        QUESTS,
        DONATE,
        HELP,
        SETTINGS
    }

    /**
     * Pairs a tab with the ImageButton that stands for it.
     */
    private data class TabButtonMeta(
        val tab: Tab,
        val button: ImageButton
    )

    /**
     * QuestsPage is a Table whose layout is one column holding listTable, placed at a fixed size
     * taken from PdaLayout.content.
     */
    private class QuestsPage(
        private val gameState: GameState,
        private val uiSkin: Skin
    ) : Table() {
        private val listTable = Table(uiSkin)
        private var lastHash: Int = 0
        private var selectionVersion: Int = 0
        private var selectedQuestId: Int? = null
        private val jsonReader = JsonReader()

        /**
         * Colour components are RGBA floats in the 0..1 range; the last value is alpha.
         */
        private val questBg = Color(0.14f, 0.14f, 0.16f, 0.98f)
        private val questBorder = Color(0.5f, 0.5f, 0.52f, 1f)
        private val questSelected = Color(0.20f, 0.20f, 0.22f, 0.98f)
        private val questText = Color(0.92f, 0.90f, 0.87f, 1f)

        init {
            left()

            val contentWidth = PdaLayout.content.width.toFloat()
            val padTop = PdaLayout.content.padTop.toFloat()

            // An outer table wraps the column, so the top padding and fixed size apply to the
            // column while the outer cell grows horizontally and aligns left and top.
            add(Table(uiSkin).apply {
                left()

                val col = Table(uiSkin).apply {
                    left()
                    defaults().left().pad(0f).growX()
                    add(listTable).growX()
                }

                add(col).size(contentWidth, PdaLayout.content.height.toFloat()).left().padTop(padTop)
            }).left().top().growX()

            // Sizes the page to its children's preferred sizes once the layout is built.
            pack()
        }


    }

}
