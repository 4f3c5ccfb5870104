/*
 * A libGDX dialog that only tells the player a perk is needed and offers one button that closes
 * it; it has no other actions.
 */
package com.belvofen.pzocore.ui.dialogs

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener

class ChargeStubDialog(skin: Skin) : Dialog("Заряд", skin) {

    init {
        // The default button row is emptied, so the close button is placed in the content table
        // under the label instead.
        buttonTable.clear()

        contentTable.clearChildren()
        contentTable.add(Label("Требуется перк Есть заряд", skin)).row()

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
        // The content is built once in init, so pack() sizes the dialog to that content each time
        // before it is shown.
        pack()
        return super.show(stage)
    }
}
