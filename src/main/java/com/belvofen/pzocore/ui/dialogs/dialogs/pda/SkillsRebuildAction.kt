/*
 * Rebuilds the skills page for whichever branch is current at the time it is invoked, as a
 * no-argument function object that can be stored and called later. It holds the same widgets and
 * layout values as the branch listeners.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.belvofen.pzocore.repos.SkillsRepo
import kotlin.jvm.internal.Ref

internal class SkillsRebuildAction(
    private val currentSkillsBranch: Ref.ObjectRef<SkillsRepo.Branch>,
    private val contentTable: Table,
    private val dialog: PdaDialog,
    private val expPrefixLabel: Label,
    private val expFreeLabel: Label,
    private val skin: Skin,
    private val perksPerRow: Int,
    private val cellSize: Float,
    private val iconSize: Float,
) : () -> Unit {

    override fun invoke() {
        // The branch is read from currentSkillsBranch.element at call time, not at construction,
        // so any later branch switch is followed.
        PdaDialog.buildSkillsPageRebuild(
            currentSkillsBranch,
            contentTable, dialog, expPrefixLabel, expFreeLabel, skin, perksPerRow, cellSize, iconSize,
            currentSkillsBranch.element
        )
    }
}
