/*
 * Handles a click on one entry of the help section list by making that entry the current section,
 * going back to its first page, rebuilding the left menu and then redrawing the page area. Each
 * listener is bound to one fixed index i, given at construction. The section and page indices are
 * mutable Ref.IntRef holders, so their new values are read by both PdaDialog builders called next
 * and by any other code holding the same references.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.JsonValue
import kotlin.jvm.internal.Ref

class HelpPageSectionListener(
    private val currentSectionIdx: Ref.IntRef,
    private val i: Int,
    private val currentPageIdx: Ref.IntRef,
    private val leftList: Table,
    private val sections: JsonValue,
    private val skin: Skin,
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
        // Both indices are set before the two builder calls, because each builder reads them.
        currentSectionIdx.element = i
        // Switching section always starts at page 0, whatever page the previous section was
        // showing.
        currentPageIdx.element = 0
        // The left menu is rebuilt first so that it reflects the newly chosen section.
        PdaDialog.buildHelpPageRebuildLeftMenu(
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
            pdaDialog = dialog,
        )
        // The right side is rendered second, for the first page of the chosen section.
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

        // The superclass call runs only after both rebuilds are done.
        super.clicked(event, x, y)
    }
}
