/*
 * Shows one item's image and description with two buttons, each passing the current item to a
 * callback supplied by the caller. A callback that returns true closes the dialog, while false
 * leaves it open.
 */
package com.belvofen.pzocore.ui.dialogs.postal

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzoresources.items.Impl

class SearchPlayerDialog(
    skin: Skin,
    val gameState: GameState,
    onAddButton: (Impl) -> Boolean,
    onRemoveButton: (Impl) -> Boolean
) : ClosableDialog("", skin) {


    /**
     * Must be assigned before either button is clicked, otherwise reading this lateinit property
     * throws.
     */
    internal lateinit var currentItem: Impl

    private val itemDescription: Label = Label("Используется для повышения здоровья.\nЭффект: здоровье +40", skin)
    /**
     * Sized to 50 by 50 while it still has no drawable.
     */
    private val imgItem: Image = Image().apply { setSize(50f, 50f) }
    private val addButton: TextButton = TextButton("Предложить", skin)
    private val removeButton: TextButton = TextButton("Убрать", skin)

    init {
        addButton.addListener(object: ClickListener(){
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                // The dialog hides only when the callback accepts the item; the click is then
                // passed to the base listener either way.
                if (onAddButton(currentItem)){
                    hide()
                }
                super.clicked(event, x, y)
            }
        })
        removeButton.addListener(object: ClickListener(){
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                if (onRemoveButton(currentItem)){
                    hide()
                }
                super.clicked(event, x, y)
            }
        })

        // The image sits above the description in the content area, and the two buttons sit side
        // by side in the button row.
        contentTable.add(imgItem)
        contentTable.row()
        contentTable.add(itemDescription)
        buttonTable.add(addButton)
        buttonTable.add(removeButton)
    }
}
