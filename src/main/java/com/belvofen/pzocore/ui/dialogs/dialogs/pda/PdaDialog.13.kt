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
    private enum class Tab(val enabled: Boolean = true) {
        MAP,
        CHAT,
        ONLINE,
        SKILLS,
        /**
         * This tab is marked disabled.
         */
        GROUPS(enabled = false),
        QUESTS,
        DONATE,
        HELP,
        SETTINGS
    }

    private data class TabButtonMeta(
        val tab: Tab,
        val button: ImageButton
    )

    private class QuestsPage(
        private val gameState: GameState,
        private val uiSkin: Skin
    ) : Table() {
        private val listTable = Table(uiSkin)
        private var lastHash: Int = 0
        /**
         * Starts at -1 so it never equals selectionVersion's initial 0, forcing the first update()
         * to build the list.
         */
        private var lastSelectionVersion: Int = -1
        private var selectionVersion: Int = 0
        private var selectedQuestId: Int? = null
        private val jsonReader = JsonReader()

        private val questBg = Color(0.14f, 0.14f, 0.16f, 0.98f)
        private val questBorder = Color(0.5f, 0.5f, 0.52f, 1f)
        private val questSelected = Color(0.20f, 0.20f, 0.22f, 0.98f)
        private val questText = Color(0.92f, 0.90f, 0.87f, 1f)

        init {
            left()

            val contentWidth = PdaLayout.content.width.toFloat()
            val padTop = PdaLayout.content.padTop.toFloat()

            add(Table(uiSkin).apply {
                left()

                val col = Table(uiSkin).apply {
                    left()
                    defaults().left().pad(0f).growX()
                    add(listTable).growX()
                }

                add(col).size(contentWidth, PdaLayout.content.height.toFloat()).left().padTop(padTop)
            }).left().top().growX()

            pack()
        }

        fun update() {
            // With no hero, the list keeps whatever it last showed.
            val hero = gameState.hero ?: return

            // Sorted so the row order and the fingerprint do not depend on the iteration order of
            // hero.quests.
            val questIds = hero.quests
                .toList()
                .sorted()

            // Fingerprint of quest-relevant state: the list is rebuilt only when it changes.
            var invHash = 1
            for (idx in 0 until hero.inventory.items.size) {
                val it = hero.inventory.items[idx]
                invHash = invHash * 31 + it.template.typeItem.hashCode()
                invHash = invHash * 31 + it.count
                if (it is Impl.Item) invHash = invHash * 31 + it.lootMobLevel
            }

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

            // Worked example: for quests [3, 7], h = 1*31+3 = 34, then 34*31+7 = 1061. Int
            // arithmetic wraps on overflow rather than throwing.
            var h = 1
            for (id in questIds) h = h * 31 + id
            h = h * 31 + invHash * 31 + counterHash

            // Skip the rebuild unless quest state or the selection changed. Clicking a row can
            // leave the fingerprint unchanged, so selectionVersion is compared separately.
            if (h == lastHash && selectionVersion == lastSelectionVersion) return
            lastHash = h
            lastSelectionVersion = selectionVersion

            // Drops a selection whose quest is no longer active.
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
                // Quest 500 takes its title from bar bounty state, falling back to a fixed title
                // when that is blank.
                val title = if (id == 500) {
                    val barTitle = QuestProgressLines.barBountyTitle(hero)
                    if (barTitle.isNotBlank()) barTitle else "Помощь бару"
                } else {
                    val fileName = "quests/quest${id}.json"
                    val questFile = Gdx.files.internal(fileName)
                    if (questFile.exists()) {
                        val root = jsonReader.parse(questFile)
                        // Falls back to "Задание #id" when the file has no title. A missing file
                        // gives the same text.
                        root.getString("title", "Задание #$id")
                    } else {
                        "Задание #$id"
                    }
                }

                val isSelected = selectedQuestId == id

                val row = Table().apply {
                    pad(1f)
                    // The outer table's 1px padding over the border colour, with the inner
                    // background filling the rest, draws a 1px frame.
                    background = DrawUtils.generateDrawableColor(questBorder)
                    // Tags the row with its quest id.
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
                                // The label ignores touches so clicks reach the inner table's
                                // listener.
                                touchable = Touchable.disabled
                            }
                        ).pad(10f, 12f, 10f, 12f).left().growX()
                        addListener(object : ClickListener() {
                            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                                Sounds.playClick()
                                selectedQuestId = pickId
                                // Bumping the version makes the update() below rebuild the rows,
                                // so the new highlight shows.
                                selectionVersion++
                                refreshDetail()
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

}
