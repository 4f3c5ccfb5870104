/*
 * Switches the skills page to the survival branch on click by calling
 * PdaDialog.buildSkillsPageRebuild with every page widget, the layout sizes and
 * SkillsRepo.Branch.SURVIVAL. The current branch sits in a shared Ref.ObjectRef, handed to the
 * builder alongside the fixed branch.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.belvofen.pzocore.repos.SkillsRepo
import kotlin.jvm.internal.Ref

class SkillsSurvivalBranchListener(
    private val currentSkillsBranch: Ref.ObjectRef<SkillsRepo.Branch>,
    private val contentTable: Table,
    private val dialog: PdaDialog,
    private val expPrefixLabel: Label,
    private val expFreeLabel: Label,
    private val skin: Skin,
    private val perksPerRow: Int,
    private val cellSize: Float,
    private val iconSize: Float,
) : ClickListener() {

    override fun clicked(event: InputEvent?, x: Float, y: Float) {
        // Passing the branch as a constant means this click selects survival regardless of the
        // value in currentSkillsBranch.
        PdaDialog.buildSkillsPageRebuild(
            currentSkillsBranch,
            contentTable, dialog, expPrefixLabel, expFreeLabel, skin, perksPerRow, cellSize, iconSize,
            SkillsRepo.Branch.SURVIVAL
        )
    }
}
