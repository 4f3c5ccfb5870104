/*
 * Shows a plain message dialog whose only button hides it. The default button row is cleared, and
 * the close button goes into the content table under the message.
 */
package com.belvofen.pzocore.ui.dialogs

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener

class WorkbenchStubDialog(
    skin: Skin,
    title: String,
    message: String
) : Dialog(title, skin) {

    init {
        buttonTable.clear()
        contentTable.clearChildren()
        contentTable.add(Label(message, skin)).row()
        val closeBtn = TextButton("Закрыть", skin)
        closeBtn.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                hide()
                super.clicked(event, x, y)
            }
        })
        contentTable.add(closeBtn).padTop(12f)
    }

    /**
     * Packs before showing, so the dialog is sized to fit its label and button; init sets no size.
     */
    override fun show(stage: Stage?): Dialog? {
        pack()
        return super.show(stage)
    }
}
