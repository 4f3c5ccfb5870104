/*
 * Handles clicks for two parts of the PDA dialog: the sections of the help page and the skill
 * list. Help section handlers share the current section and page through Ref.IntRef holders. A
 * click first writes new values into those holders, then rebuilds the left menu, then renders the
 * page, and both calls read the same holders. Skill handlers chain modal info boxes through their
 * close and button callbacks. The skill description comes first, then a yes/no question, and then
 * a result message after SkillsRepo refunds or learns the skill on the game state's hero.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.Scaling
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.repos.SkillsRepo
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.utils.DrawUtils
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/**
 * Holds the game state whose hero the skill handlers read and change through the pdaDialog
 * reference they receive.
 */
class PdaDialog(
    private val gameState: GameState
) : ClosableDialog() {


    // Страница "Помощь"
    // ХРАНИЛИЩЕ ТЕКСТУР ДЛЯ ПОМОЩИ (чтобы не текли)

    private val helpTexturesToDispose = ArrayList<Texture>()

    /**
     * One listener is made for each help section, and si is that section's index. The IntRef
     * holders are written through rather than replaced, so any code holding the same holders sees
     * the new section and page.
     */
    inner class HelpSectionListener(
        currentSectionIdx: Ref.IntRef,
        si: Int,
        currentPageIdx: Ref.IntRef,
        leftList: Table,
        sections: JsonValue,
        skin: Skin,
        pageTitle: Label,
        pageText: Label,
        imagesBox: Table,
        pageCounter: Label,
        btnPrev: TextButton,
        btnNext: TextButton,
        rightScroll: ScrollPane,
        contentRight: Table,
        pdaDialog: PdaDialog
    ): ClickListener() {
        // Constructor arguments are kept in fields so that clicked can pass them unchanged to the
        // rebuild and render calls.
        private var currentSectionIdx = currentSectionIdx
        private var si = si
        private var currentPageIdx = currentPageIdx
        private var leftList = leftList
        private var sections = sections
        private var skin = skin
        private var pageTitle = pageTitle
        private var pageText = pageText
        private var imagesBox = imagesBox
        private var pageCounter = pageCounter
        private var btnPrev = btnPrev
        private var btnNext = btnNext
        private var rightScroll = rightScroll
        private var contentRight = contentRight
        private var pdaDialog = pdaDialog
        override fun clicked(event: InputEvent?, x: Float, y: Float) {
            // Choosing a section always starts at its first page. For example, being on page 3 of
            // section 1 and clicking section 2 sets the section index to 2 and the page index to 0
            // before either call runs.
            currentSectionIdx.element = si
            currentPageIdx.element = 0
            // The left menu is rebuilt first, and it receives the holders that already contain the
            // new section and page.
            buildHelpPageRebuildLeftMenu(
                leftList = leftList,
                sections = sections,
                skin = skin,
                currentSectionIdx = currentSectionIdx,
                currentPageIdx = currentPageIdx,
                pageTitle = pageTitle,
                pageText = pageText,
                imagesBox = imagesBox,
                pageCounter = pageCounter,
                btnPrev = btnPrev,
                btnNext = btnNext,
                rightScroll = rightScroll,
                contentRight = contentRight,
                pdaDialog = pdaDialog
            )
            // Rendering runs second and reads the same holders to fill the title, text, images
            // box, page counter and prev/next buttons of the right pane.
            buildHelpPageRender(
                sections = sections,
                currentSectionIdx = currentSectionIdx,
                pageTitle = pageTitle,
                pageText = pageText,
                imagesBox = imagesBox,
                pageCounter = pageCounter,
                btnPrev = btnPrev,
                btnNext = btnNext,
                currentPageIdx = currentPageIdx,
                rightScroll = rightScroll,
                contentRight = contentRight,
                pdaDialog = pdaDialog
            )
        }
    }

    /**
     * The learned flag is fixed when the listener is created. A refund or learn does not change
     * it, so the branch taken follows the skill state at creation time.
     */
    inner class SkillClickListener(
        pdaDialog: PdaDialog,
        sd: SkillsRepo.SkillData,
        learned: Boolean,
        skin: Skin
    ): ClickListener() {
        /**
         * Stored for use inside the nested callbacks, which run after later clicks.
         */
        private var pdaDialog = pdaDialog
        private var sd = sd
        private var learned = learned
        private var skin = skin
        override fun clicked(event: InputEvent?, x: Float, y: Float) {
            // The description box opens first, and only after it closes does onClosed ask the
            // follow-up question.
            showInfo(
                sd.name,
                text = sd.ownDescription,
                skin = skin,
                onClosed = {
                    if (learned) {
                        // For a learned skill, the second button refunds it through SkillsRepo and
                        // then confirms the removal. The first button closes with no action.
                        showInfo(
                            sd.name,
                            "Вы уверены, что хотите удалить умение?",
                            skin = skin,
                            firstButtonText = "Нет",
                            secondButtonText = "Да",
                            onFirst = {},
                            onSecond = {
                                SkillsRepo.refund(pdaDialog.gameState.hero!!, sd.id)
                                showInfo(
                                    sd.name,
                                    "Умение удалено.",
                                    skin = skin
                                )
                            })
                    } else {
                        // показываем info + вопрос добавления
                        showInfo(
                            sd.name,
                            "Вы уверены, что хотите добавить умение?",
                            skin = skin,
                            firstButtonText = "Нет",
                            secondButtonText = "Да",
                            onFirst = {},
                            onSecond = {
                                val res = SkillsRepo.learn(pdaDialog.gameState.hero!!, sd.id)
                                if (res.ok) {
                                    // A result with ok set shows the confirmation that the skill
                                    // was learned.
                                    showInfo(
                                        sd.name,
                                        "Умение изучено.",
                                        skin = skin,
                                    )
                                } else {
                                    showInfo(
                                        sd.name,
                                        when {
                                            // On failure, the message depends on comparing the
                                            // hero's level with reqLevel. At level 3 with reqLevel
                                            // 5 it asks the player to reach level 5. At level 5 or
                                            // above, the failure is reported as lacking
                                            // experience.
                                            pdaDialog.gameState.hero!!.level < sd.reqLevel -> "Нужно достигнуть ${sd.reqLevel} уровня."
                                            else -> "Недостаточно опыта."
                                        },
                                        skin = skin,
                                    )
                                }
                            }
                        )
                    }
                }
            )
        }
    }
}
