/*
 * Declares a closable dialog bound to a GameState, with a nested OnlinePage table whose grid
 * metrics are computed from MobileUi on every read rather than stored, so they follow the current
 * screen scale.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Scaling
import com.belvofen.pzocore.entities.Hero
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzocore.utils.MobileUi

class PdaDialog(
    private val gameState: GameState
) : ClosableDialog() {

    private companion object

    /**
     * A Table page that is given an existing wearGroup plus a stat icon size and font scale from
     * its caller.
     */
    private class OnlinePage(
        private val gameState: GameState,
        private val wearGroup: Group,
        private val statIconSize: Float,
        private val statFontScale: Float
    ) : com.badlogic.gdx.scenes.scene2d.ui.Table() {

        private companion object {
            // Размеры пересчитываются из MobileUi при каждом обращении
            val CELL_SIZE: Float get() = MobileUi.dialogGridCellSize()
            /**
             * Leaves a 4-unit margin inside the cell but never drops below 26, e.g. cell 40 gives
             * 36, cell 28 gives 26.
             */
            val ICON_SIZE: Float get() = (CELL_SIZE - 4f).coerceAtLeast(26f)
            /**
             * Splits the cell space left around the icon evenly on each side, e.g. cell 40 with
             * icon 36 gives 2.
             */
            val CELL_PAD: Float get() = (CELL_SIZE - ICON_SIZE) / 2f
        }

    }}
