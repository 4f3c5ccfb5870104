/*
 * Steps the help viewer back one page. The current page index lives in an IntRef that is shared
 * with the other listeners and the renderer. This listener decrements it and then calls
 * PdaDialog.buildHelpPageRender. That call redraws the title, text, images, counter and prev/next
 * buttons for the current section and page.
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

class HelpPrevPageClickListener(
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
    private val dialog: PdaDialog
) : ClickListener() {
    override fun clicked(event: InputEvent?, x: Float, y: Float) {
        // Must change before the render call, which reads the page from this shared ref.
        currentPageIdx.element--
        PdaDialog.buildHelpPageRender(
            sections, currentSectionIdx,
            pageTitle, pageText, imagesBox, pageCounter,
            btnPrev, btnNext,
            currentPageIdx,
            rightScroll, contentRight,
            dialog
        )
        super.clicked(event, x, y)
    }
}
