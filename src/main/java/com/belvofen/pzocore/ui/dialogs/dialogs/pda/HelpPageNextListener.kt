/*
 * Handles a click on the help view's forward button by moving the page index one step and
 * redrawing the help view. The page and section indices are mutable Ref.IntRef holders, so the
 * increment here is visible to any other code holding the same reference. Every widget is passed
 * unchanged to PdaDialog.buildHelpPageRender, which reads those indices to draw the page.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.JsonValue
import kotlin.jvm.internal.Ref

/**
 * Перейти на следующую страницу.
 */
class HelpPageNextListener(
    private val currentPageIdx: Ref.IntRef,
    private val sections: JsonValue,
    private val currentSectionIdx: Ref.IntRef,
    private val pageTitle: Label,
    private val pageText: Label,
    private val imagesBox: Table,
    private val pageCounter: Label,
    private val btnPrev: TextButton,
    private val btnNext: TextButton,
    private val rightScroll: ScrollPane,
    private val contentRight: Table,
    private val dialog: PdaDialog,
) : ClickListener() {

    override fun clicked(event: InputEvent?, x: Float, y: Float) {
        // The index is raised before rendering so that buildHelpPageRender draws the new page,
        // e.g. page 2 becomes page 3.
        currentPageIdx.element += 1
        PdaDialog.buildHelpPageRender(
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
            pdaDialog = dialog,
        )
        // The superclass call runs only after the page has been redrawn.
        super.clicked(event, x, y)
    }
}
