package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.JsonReader
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.quests.QuestProgressLines
import com.belvofen.pzocore.quests.Quests
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.ui.hud.Hud
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzocore.utils.Sounds

// The PDA dialog. Its quests page shows the list of quests, the description panel
// and the track and abandon actions for the selected quest.
class PdaDialog(val gameState: GameState, val hud: Hud) : ClosableDialog() {

    private class QuestsPage(
        val gameState: GameState,
        val hud: Hud,
        private val uiSkin: Skin,
        private val contentW: Float,
        private val contentH: Float
    ) : Table(uiSkin) {
        /**
         * Reset to 0 whenever the page is resized.
         */
        private var lastHash = 0
        private val listTable = Table(uiSkin)
        var selectedQuestId: Int? = null
        /**
         * Incremented after every track or abandon click.
         */
        var selectionVersion = 0

        private val leftColW = 220f

        private val dividerW = 3f
        /**
         * Leaves 16 for the page's 8-unit padding on both sides. For example, contentW 600 gives
         * 600 - 220 - 3 - 16 = 361.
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
         * 104 is the vertical space around the scroll: 16 page padding, 24 panel padding, the 56
         * button row and its 8 bottom pad. For example, contentH 400 gives 296, while contentH 150
         * gives 46, which is raised to 96.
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
            // The panel is rightColW + 8 wide, minus its 12-unit padding on each side.
            add(descScroll).width(rightColW + 8f - 24f).height(descScrollH).top().left()
        }
        private val jsonReader = JsonReader()

        private val questBg = Color(0.2f, 0.18f, 0.16f, 0.98f)
        private val questBorder = Color(0.38f, 0.35f, 0.32f, 1f)
        private val questSelected = Color(0.28f, 0.25f, 0.22f, 0.98f)
        private val questText = Color(0.75f, 0.9f, 0.75f, 1f)

        /**
         * These quests get a dimmed, disabled abandon button.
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

            // contentH - 16 accounts for the page's 8-unit top and bottom padding.
            add(leftPanel).size(leftColW, contentH - 16f).top().left().padRight(0f)
            add(divider).width(dividerW).growY().padLeft(4f).padRight(4f)
            add(descPanel).size(rightColW + 8f, contentH - 16f).growY().top().left()
        }

        override fun sizeChanged() {
            super.sizeChanged()
            lastHash = 0
        }

        private fun refreshDetail() {
            // With no selection, the placeholder text is restored and the action row is emptied.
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
                // Without a hero, quest 500 falls back to its quest file like any other quest.
                hero?.let { QuestProgressLines.barBountyDescription(it) } ?: run {
                    val f = Gdx.files.internal("quests/quest$id.json")
                    // A missing file or key yields "", which is shown as "Нет описания."
                    if (f.exists()) jsonReader.parse(f).getString("descriptions", "") else ""
                }
            } else {
                val f = Gdx.files.internal("quests/quest$id.json")
                if (f.exists()) jsonReader.parse(f).getString("descriptions", "") else ""
            }
            val progressLines = hero?.let { QuestProgressLines.buildQuestProgressLines(id, it) } ?: emptyList()
            descLabel.setText(if (desc.isBlank()) "Нет описания." else desc)
            // The panel is rebuilt from scratch each call, so separators and progress lines never
            // pile up.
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
            // Buttons appear only for quests the hero holds. Otherwise the action row stays empty.
            if (gameState.hero?.quests?.contains(id) == true) {
                val btnRow = Table(uiSkin)
                val trackBtn = TextButton(
                    if (gameState.hudTrackedQuestId == id) "Не отслеживать" else "Отследить",
                    uiSkin
                ).apply { touchable = Touchable.enabled }
                trackBtn.addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent?, x: Float, y: Float) {
                        Sounds.playClick()
                        // -1 is the value written to stop tracking.
                        if (gameState.hudTrackedQuestId == id) gameState.hudTrackedQuestId = -1
                        else gameState.hudTrackedQuestId = id
                        selectionVersion++
                        refreshDetail()
                    }
                })
                val canAbandon = !noAbandonQuestIds.contains(id)
                val abandonBtn = TextButton("Отказаться", uiSkin).apply {
                    touchable = Touchable.enabled
                    isDisabled = !canAbandon
                    if (!canAbandon) color.a = 0.45f
                }
                abandonBtn.addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent?, x: Float, y: Float) {
                        // The guard repeats the disabled state because a listener added to the
                        // button is called regardless of isDisabled.
                        if (!canAbandon) return
                        Sounds.playClick()
                        val hero = gameState.hero
                        // Quest 500 also stops bar bounty tracking before it is removed from the
                        // hero.
                        if (id == 500 && hero != null) {
                            gameState.stopBarBountyTracking(hero)
                            hero.quests.remove(id)
                            hero.questsCompletionDate.remove(id)
                            Quests.abandonedQuests.add(id)
                            if (gameState.hudTrackedQuestId == id) gameState.hudTrackedQuestId = -1
                        } else {
                            hero?.quests?.remove(id)
                            hero?.questsCompletionDate?.remove(id)
                            Quests.abandonedQuests.add(id)
                            if (gameState.hudTrackedQuestId == id) gameState.hudTrackedQuestId = -1
                            // The active shop quest is dropped only when it is this quest.
                            if (Quests.activeShopQuest?.questId == id) {
                                Quests.activeShopQuest = null
                            }
                        }
                        selectionVersion++
                        refreshDetail()
                    }
                })
                btnRow.add(trackBtn).padRight(10f)
                btnRow.add(abandonBtn)
                questActionTable.add(btnRow).left().padTop(4f)
            }
        }

    }
}
