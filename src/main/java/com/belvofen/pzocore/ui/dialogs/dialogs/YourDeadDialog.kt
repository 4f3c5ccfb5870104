/*
 * Builds a scene2d dialog with a fixed respawn-time message; it adds no buttons and overrides no
 * result handling.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs

import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin

class YourDeadDialog(skin: Skin): Dialog("Вы погибли", skin) {
    private val label = Label("возрождение через 10 секунд.", skin)
    init {
        text(label)
    }
}
