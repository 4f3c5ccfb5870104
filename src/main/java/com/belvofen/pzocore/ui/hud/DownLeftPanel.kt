/*
 * Fills the parent and pins one slightly shrunk label to the bottom-left corner with 10 units of
 * padding.
 */
package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.belvofen.pzocore.game.GameState

class DownLeftPanel(
    skin: Skin,
    val gameState: GameState,
) : Table(skin) {

    private val pingLabel = Label("", skin)

    init {
        add(pingLabel)

        pingLabel.setFontScale(.9f)

        setFillParent(true)
        bottom().left().pad(10f).pack()
    }

    override fun act(delta: Float) {
        // The text is rebuilt every frame before the children act, from the current frame rate and
        // the game state's ping.
        pingLabel.setText("fps: ${Gdx.graphics.framesPerSecond} ping: ${gameState.ping}")
        super.act(delta)
    }

}
