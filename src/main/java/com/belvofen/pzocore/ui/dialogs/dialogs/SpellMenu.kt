/*
 * A modal, movable dialog that shows one text message, a close icon in its title bar and a single
 * study button. Callers may register a callback with setOnResult, then call show(stage, item),
 * which rebuilds the button row so the button carries an Action for that item. Pressing the button
 * makes Dialog pass that Action to result, which forwards it to the callback and hides the dialog.
 * The close icon and touches outside the dialog hide it without calling the callback.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener

class SpellMenu(
    title: String,
    message: String,
    skin: Skin,
) : Dialog(title, skin) {
    /**
     * Result objects bound to buttons; item is the index passed to show, so the callback knows
     * which entry was chosen.
     */
    sealed class Action(val item: Int) {
        class Study(item: Int) : Action(item)
    }

    private companion object {
        /**
         * Shared by every SpellMenu instance and loaded on the first construction, so later menus
         * reuse one texture.
         */
        val closeTexture: Texture by lazy { Texture("windout.png") }
    }

    private val descriptions = Label(message, skin)
    private val closeButton = Image(closeTexture).apply {
        addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                hide()
                super.clicked(event, x, y)
            }
        })
    }
    private val study = TextButton("Изучить", skin)

    private var item: Int? = null
    private var onResult: ((Action) -> Unit)? = null

    init {
        isModal = true
        isMovable = true
        titleTable.add(closeButton).width(40f).height(40f).pad(2f, 8f, 2f, -8f)
        text(descriptions)
        // Only the message cell exists at this point, so only it gets stretched to full width with
        // this padding.
        contentTable.cells.forEach { cell ->
            cell.fillX().expandX().pad(10f, 2f, 10f, 2f)
        }

        // Touching outside the dialog bounds closes it
        addListener(object : InputListener() {
            // The dialog is modal, so touches outside it still reach this listener with
            // coordinates beyond its bounds; returning false for inside touches leaves them to the
            // child widgets.
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                if (x < 0 || x > width || y < 0 || y > height) {
                    hide()
                    return true
                }
                return false
            }
        })
    }

    fun show(
        stage: Stage,
        item: Int,
    ) {
        this.item = item

        // Clearing first keeps repeated show calls from piling up study buttons.
        buttonTable.clear()
        button(study, Action.Study(item))

        show(stage)
    }

    /**
     * A non-Action object still hides the dialog, but the callback is skipped.
     */
    override fun result(any: Any?) {
        if (any is Action) {
            onResult?.invoke(any)
        }
        hide()
        super.result(any)
    }

    fun setOnResult(onResult: (action: Action) -> Unit) {
        this.onResult = onResult
    }
}
