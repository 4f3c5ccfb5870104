/*
 * Tells the player that artifact synthesis needs level 18 and offers only a close button. It has
 * no callbacks, and closing it just hides the dialog.
 */
package com.belvofen.pzocore.ui.dialogs

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener

class SynthesisStubDialog(skin: Skin) : Dialog("Синтез", skin) {
    init {
        // The default button row is dropped; the close button sits in contentTable, 12 units under
        // the message.
        buttonTable.clear()
        contentTable.clearChildren()
        contentTable.add(Label("Требуется 18 уровень для синтеза артефактов", skin)).row()
        val closeBtn = TextButton("Закрыть", skin)
        closeBtn.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                hide()
                super.clicked(event, x, y)
            }
        })
        contentTable.add(closeBtn).padTop(12f)
    }

    override fun show(stage: Stage?): Dialog? {
        // Packing before showing lets the dialog be centred using the size that fits the message.
        pack()
        return super.show(stage)
    }
}
