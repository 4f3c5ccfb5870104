/*
 * Handles a click on one section button in the donate page's left menu. It stores the section
 * index in a shared IntRef and checks only the clicked TextButton among the menu's children. It
 * then asks PdaDialog to rebuild the item grid for that section, using the given cell, icon and
 * card sizes.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import kotlin.jvm.internal.Ref

class DonateSectionClickListener(
    private val currentDonateSectionIdx: Ref.IntRef,
    private val i: Int,
    private val donateLeftMenu: Table,
    private val itemsTable: Table,
    private val sections: List<Pair<String, List<Triple<String, String, Triple<Int, String, String>>>>>,
    private val skin: Skin,
    private val donateCellW: Float,
    private val donateIconW: Float,
    private val donateIconH: Float,
    private val dialog: PdaDialog,
    private val donateCardH: Float
) : ClickListener() {
    override fun clicked(event: InputEvent?, x: Float, y: Float) {
        currentDonateSectionIdx.element = i

        // Index j counts every child, including non-buttons, so the child order must follow the
        // section order.
        donateLeftMenu.children.forEachIndexed { j, w ->
            (w as? TextButton)?.isChecked = (j == i)
        }

        PdaDialog.buildDonatePageRebuildDonateItems(
            itemsTable, sections, currentDonateSectionIdx, skin,
            donateCellW, donateIconW, donateIconH, dialog, donateCardH
        )

        super.clicked(event, x, y)
    }
}
