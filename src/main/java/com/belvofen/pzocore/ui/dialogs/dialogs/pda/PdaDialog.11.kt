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

    private lateinit var gameState: GameState


// ---------- OnlinePage: онлайн + статы ----------
    private class OnlinePage : Table() {
        private lateinit var gameState: GameState
        private lateinit var onOpenLevelRewards: () -> Unit

        private lateinit var statsInner: Table
        private var statsPanelWidth = 70f * 3f

        private fun buildStatsPanel(hero: Hero, player: Player?) {
            statsInner.clear()
            statsInner.top().left()
            statsInner.defaults().pad(1f).left()
            // The level shown is clamped to 1..100 (0 shows as 1, 150 as 100), but the progress
            // bar below is computed from the unclamped hero.level.
            val lvl = hero.level.coerceIn(1, 100)
            val lvlRow = Table(skin)
            lvlRow.left()
            lvlRow.add(statRow("Уровень", lvl.toString(), skin)).left().padRight(8f)
            val rewardsBtn = TextButton("Награды", skin)
            rewardsBtn.label.setFontScale(0.78f)
            rewardsBtn.touchable = Touchable.enabled
            rewardsBtn.addCaptureListener(object : InputListener() {
                override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    onOpenLevelRewards()
                    return true
                }
            })
            rewardsBtn.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    onOpenLevelRewards()
                }
            })
            lvlRow.add(rewardsBtn).height(28f).left()
            statsInner.add(lvlRow).left().row()
            val progress = PlayerLevel.levelProgress01(hero.combatExp, hero.survivalExp, hero.supportExp, hero.level)
            val levelProgressWidth = statsPanelWidth
            val barStyle = ProgressBar.ProgressBarStyle().apply {
                background = DrawUtils.generateDrawableColor(Color(0.12f, 0.12f, 0.12f, 1f))
                knobBefore = DrawUtils.generateDrawableColor(Color(0.45f, 0.55f, 0.35f, 1f))
            }
            // ProgressBar clamps to the 0..1 range and snaps to the 0.02 step, so the fill moves
            // in 2% steps; a progress of 0.537 is drawn as 0.54.
            val levelBar = ProgressBar(0f, 1f, 0.02f, false, barStyle).apply {
                setSize(levelProgressWidth, 10f)
                value = progress
            }
            statsInner.add(levelBar).width(levelProgressWidth).left().padTop(3f).padBottom(8f).row()
            statsInner.add(separator()).growX().height(2f).padTop(2f).padBottom(4f).row()
            // Negative hunger or thirst shows as 0 and fractions are cut off. These values are
            // only displayed when a player exists, so the 0 fallback never appears.
            val golod = player?.golod?.coerceAtLeast(0f)?.toInt() ?: 0
            val zhazda = player?.zhazda?.coerceAtLeast(0f)?.toInt() ?: 0
            // HP в виде "cur/max".
            val hpLine = if (player != null) {
                // Current HP is floored at 0 and max HP at 1, so life -3.5 with maxLife 0 reads
                // "0/1". Only the case with no player shows "0/0".
                val cur = player.life.life.toInt().coerceAtLeast(0)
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
                // When all three armor values are zero, one "Защита —" row replaces three rows of
                // zeros.
                if (f == 0 && e == 0 && p == 0) {
                    statsInner.add(statRow("Защита", "—", skin)).left().row()
                } else {
                    statsInner.add(statRowWithIcon("ui/iconmutant.png", f.toString(), skin)).left().row()
                    statsInner.add(statRowWithIcon("ui/iconelectro.png", e.toString(), skin)).left().row()
                    statsInner.add(statRowWithIcon("ui/iconpulestoy.png", p.toString(), skin)).left().row()
                }
            } else {
                // With no active player, armor values come from the equipped inventory armor
                // instead.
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

        private fun formatPremiumTimeLeft(ms: Long): String {
            // Zero or negative time shows a dash. This also covers the deadline passing between
            // the check and the subtraction in refreshDetail.
            if (ms <= 0L) return "—"
            // Example: 90,061,000 ms is 90,061 s, which is 1501 min, 25 h and 1 day, so the text
            // reads "1 д 1 ч". Each unit shows only its remainder below the next larger unit.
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

        private lateinit var detailTable: Table
        private lateinit var wearGroup: Group

        private fun refreshDetail() {
            // The whole panel is rebuilt on every update. detailTable, wearGroup, statsInner,
            // gameState and onOpenLevelRewards must all be assigned before update() is called.
            detailTable.clear()
            val hero = gameState.hero
            if (hero == null) {
                detailTable.add(Label("Персонаж не загружен.", skin)).grow().left().top()
                return
            }
            // Баннер с оставшимся временем премиума.
            if (hero.premiumActive && hero.premiumUntilMs > System.currentTimeMillis()) {
                // The clock is read a second time here, so left can reach 0 or less if the
                // deadline passes in between.
                val left = hero.premiumUntilMs - System.currentTimeMillis()
                val text = formatPremiumTimeLeft(left)
                val premiumLabel = Label("Премиум: до конца $text", skin).apply {
                    color = Color(0.95f, 0.85f, 0.35f, 1f)
                }
                detailTable.add(premiumLabel).left().padBottom(4f).row()
            }

            // Слева: блок ношения.
            buildWearBlock(hero)
            // The wear block always gets a fixed 204x204 cell, whatever the panel size.
            detailTable.add(wearGroup).size(204f, 204f).padRight(6f).expandX().expandY().center()

            // Линия-разделитель (вертикальная) между блоком ношения и ТТХ.
            val sep = Image(DrawUtils.generateDrawableColor(Color(0.15f, 0.15f, 0.15f, 1f)))
            detailTable.add(sep).width(2f).growY().padLeft(2f).padRight(2f)

            val hero2 = hero
            // Данные статистики берём с активного игрока, если он найден.
            val activePlayer = gameState.remoteObjectProcessor.getObject(hero2.playerId) as? Player

            // activePlayer is null when no remote object has this id or when the object is not a
            // Player. The stats panel then falls back to hero data.
            buildStatsPanel(hero2, activePlayer)
            // pack() is called before adding so the inner table has its preferred size. The cell
            // fixes the width to statsPanelWidth and caps the height at 499.
            statsInner.pack()
            detailTable.add(statsInner).width(statsPanelWidth).maxHeight(499f).left().top()
        }

        fun update() {
            refreshDetail()
        }

        private fun labelWithOutline(l: Label, dx: Float, dy: Float): Container<Label> {
            return Container<Label>(l).padLeft(dx).padBottom(dy)
        }

        private companion object {
            val CELL_SIZE: Float
                get() = MobileUi.dialogGridCellSize()

            /**
             * These getters recompute on every access, so they follow the current grid cell size.
             * For a cell of 40 the icon is 36; below a cell of 30 the icon stays at 26.
             */
            val ICON_SIZE: Float
                get() = (CELL_SIZE - 4f).coerceAtLeast(26f)

            /**
             * This padding centers the icon in its cell. For a cell of 40 it is 2; when the cell
             * is smaller than 26 it turns negative, for example -1 for a cell of 24.
             */
            val CELL_PAD: Float
                get() = (CELL_SIZE - ICON_SIZE) / 2f
        }

    }

// ---------- Квесты ----------
    /** Квест для вкладки PDA (id -> данные). */
    private data class QuestInfo(
        val id: Int,
        val title: String,
        val description: String,
    )

    /** Вкладка «Квесты»: список квестов и блок описания. */
    private class QuestsPage : Table() {
        lateinit var gameState: GameState
        lateinit var hud: Hud
        private lateinit var uiSkin: Skin

        private val contentW = DIALOG_W - 2 * PAD
        private val contentH = DIALOG_H - 48f

        /** Таблица списка квестов. */
        private lateinit var listTable: Table
        // Ширины колонок.
        private val leftColW = contentW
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
