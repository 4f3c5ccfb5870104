/*
 * Offers two actions, synthesize or charge, each as a large button. Clicking either one hides the
 * dialog and then runs the matching callback from the constructor. The dialog is resized to fit
 * its buttons just before it is shown.
 */
package com.belvofen.pzocore.ui.dialogs

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener

class SynthesisChoiceDialog(
    skin: Skin,
    private val onSynthesize: () -> Unit,
    private val onCharge: () -> Unit
) : Dialog("Аппарат", skin) {

    init {
        // Removes the default button row, because both actions sit in contentTable.
        buttonTable.clear()
        contentTable.pad(32f)

        // Создаем кнопки
        val synthBtn = TextButton("Синтезировать", skin).apply {
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    // hide() runs first, so the callback starts while this dialog is already
                    // closing.
                    hide()
                    onSynthesize()
                }
            })
        }

        val chargeBtn = TextButton("Зарядить", skin).apply {
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    hide()
                    onCharge()
                }
            })
        }

        contentTable.clearChildren()

        // Минимальные размеры кнопок
        val minW = 260f
        val minH = 52f

        // Each button is at least 260 by 52; row() places the charge button below, 16 units lower.
        contentTable.add(synthBtn)
            .minWidth(minW)
            .minHeight(minH)
            .padBottom(16f)
            .row()
        contentTable.add(chargeBtn)
            .minWidth(minW)
            .minHeight(minH)
    }

    override fun show(stage: Stage?): Dialog? {
        // Packing first gives the dialog its fitted size, and super.show uses that size to centre
        // it.
        pack()
        return super.show(stage)
    }
}
