/*
 * A PDA dialog built on ClosableDialog with two scene2d Table pages. The online page holds a stats
 * panel, a detail table and a wear group. The quests page holds a quest list, a scrollable
 * description panel and a row of action buttons. Each page keeps its own lateinit GameState next
 * to the dialog's, so each must be assigned before it is read.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.JsonReader
import com.belvofen.pzocore.entities.Hero
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.ui.hud.Hud
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzocore.utils.MobileUi
import com.belvofen.pzocore.utils.PlayerLevel

/**
 * PDA: онлайн (статы + блок ношения) и квесты.
 */
class PdaDialog : ClosableDialog() {


    private companion object

    /**
     * Being lateinit, reading it before it is assigned throws
     * UninitializedPropertyAccessException; the nested pages do not read this field.
     */
    private lateinit var gameState: GameState


// ---------- OnlinePage: онлайн + статы ----------
    private class OnlinePage : Table() {
        private lateinit var gameState: GameState
        private lateinit var onOpenLevelRewards: () -> Unit

        private lateinit var statsInner: Table
        /**
         * Starts at 210 (70 times 3) and is a var, so it can change after construction.
         */
        private var statsPanelWidth = 70f * 3f


        private lateinit var detailTable: Table
        private lateinit var wearGroup: Group


        private companion object {
            /**
             * A getter rather than a stored value, so each read asks MobileUi again and follows
             * any change in the grid cell size.
             */
            val CELL_SIZE: Float
                get() = MobileUi.dialogGridCellSize()

            /**
             * Leaves a 4-unit margin but never goes below 26: a 48 cell gives a 44 icon, while a
             * 28 cell gives 26 instead of 24.
             */
            val ICON_SIZE: Float
                get() = (CELL_SIZE - 4f).coerceAtLeast(26f)

            /**
             * Splits the leftover space evenly on both sides to center the icon: a 48 cell with a
             * 44 icon gives 2, and a 28 cell with a 26 icon gives 1.
             */
            val CELL_PAD: Float
                get() = (CELL_SIZE - ICON_SIZE) / 2f
        }

    }

// ---------- Квесты ----------

    /** Вкладка «Квесты»: список квестов и блок описания. */
    private class QuestsPage : Table() {
        lateinit var gameState: GameState
        lateinit var hud: Hud
        private lateinit var uiSkin: Skin

        /**
         * The full dialog width minus padding on both sides.
         */
        private val contentW = DIALOG_W - 2 * PAD
        private val contentH = DIALOG_H - 48f

        /** Таблица списка квестов. */
        private lateinit var listTable: Table
        // Ширины колонок.
        private val leftColW = contentW
        /**
         * With the divider and right column both at zero width, the list column takes all of
         * contentW.
         */
        private val dividerW = 0f
        private val rightColW = 0f

        /** Описание выбранного квеста. */
        private lateinit var descLabel: Label
        private lateinit var descWrapTable: Table
        /** Высота ряда кнопок квеста. */
        private val questBtnRowH = 0f
        /** Фиксированная высота блока описания. */
        private val descScrollH = 0f

        /** Ряд кнопок действий для выбранного квеста. */
        private lateinit var questActionTable: Table

        private lateinit var descScroll: ScrollPane
        /** Блок с описанием. */
        private lateinit var descPanel: Table
        private var lastHash: Int = 0
        private var lastSelectionVersion: Int = 0
        /** Меняется при смене выбора квеста. */
        internal var selectionVersion: Int = 0
        internal var selectedQuestId: Int? = null
        private lateinit var jsonReader: JsonReader
        private lateinit var questBg: Color
        private lateinit var questBorder: Color
        private lateinit var questSelected: Color
        private lateinit var questText: Color
        /** Квесты без кнопки «Отказаться». */
        private lateinit var noAbandonQuestIds: Set<Int>

    }

}
