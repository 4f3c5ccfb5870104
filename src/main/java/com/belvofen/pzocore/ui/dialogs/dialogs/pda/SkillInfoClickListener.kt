/*
 * Opens the skill info dialog for one skill when its widget is clicked, passing the skill data,
 * its learned flag and the skin to PdaDialog.showSkillInfoDialog.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.belvofen.pzocore.repos.SkillsRepo

class SkillInfoClickListener(
    private val dialog: PdaDialog,
    private val sd: SkillsRepo.SkillData,
    private val learned: Boolean,
    private val skin: Skin,
) : ClickListener() {

    override fun clicked(event: InputEvent?, x: Float, y: Float) {
        dialog.showSkillInfoDialog(sd, learned, skin)
    }
}
