/*
 * Shows one item's details in a closable dialog during an exchange, with a button to propose or
 * withdraw it. setWindow must be called before the dialog is shown. It stores the item the buttons
 * act on, then rebuilds the title, the description, the weight and an optional artifact charge
 * section. It picks the button by whether the item id is already among the player's proposed
 * items. Each callback returns true when the dialog should close.
 */
package com.belvofen.pzocore.ui.dialogs.exchange

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.utils.ArtifactUtils
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzocore.utils.ItemWeight
import com.belvofen.pzoresources.items.Impl

class ExchangeItemDialog(
    skin: Skin,
    val gameState: GameState,
    val onAddButton: (Impl) -> Boolean,
    val onRemoveButton: (Impl) -> Boolean
) : ClosableDialog("", skin) {

    private val itemDescription = Label("", skin)
    private val chargeLabel = Label("", skin)
    private val textContainer = Table()
    private val imgItem = Image().apply {
        setSize(50f, 50f)
    }
    /**
     * Set only in setWindow, which is also the only place the buttons are added, so a click always
     * has an item.
     */
    private lateinit var currentItem: Impl

    init {
        contentTable.add(imgItem).row()
        contentTable.add(textContainer)
    }

    private val addButton = TextButton("Предложить", skin).apply {
        addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                // When the callback returns false, the dialog stays open on the same item.
                if (onAddButton(currentItem)) hide()
                super.clicked(event, x, y)
            }
        })
    }

    private val removeButton = TextButton("Убрать", skin).apply {
        addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                if (onRemoveButton(currentItem)) hide()
                super.clicked(event, x, y)
            }
        })
    }

    fun setWindow(item: Impl, drawable: Drawable?) {
        currentItem = item
        // Cleared on each call so a reused dialog does not keep the previous item's button.
        buttonTable.clearChildren()

        // For example, a loot item "X" with lootMobLevel 3 gets the title "X [ур.3]"; a level of 0
        // adds nothing.
        val lootLevelSuffix = if (item is Impl.Item && item.lootMobLevel > 0) {
            " [ур.${item.lootMobLevel}]"
        } else ""
        titleLabel.setText(item.template.name + lootLevelSuffix)
        titleLabel.pack()

        val durText = when (item) {
            is Impl.Weapon -> "\n\nПрочность: ${item.dur}/${item.durMax}"
            is Impl.Armor -> "\n\nПрочность: ${item.dur}/${item.durMax}"
            else -> ""
        }

        val totalWeight = ItemWeight.getWeightKg(item)
        // For example, count 4 with a total of 2.0 kg gives "0.50 кг x 4 = 2.00 кг". When count is
        // 0, the total is used instead of dividing.
        val unitWeight = if (item.count > 0) totalWeight / item.count else totalWeight
        val weightStr = if (item.count > 1) {
            "\nВес: ${String.format("%.2f", unitWeight)} кг x ${item.count} = ${String.format("%.2f", totalWeight)} кг"
        } else {
            "\nВес: ${String.format("%.2f", totalWeight)} кг"
        }
        val chargeLine = ArtifactUtils.formatChargeLine(item)
        val lootLine = if (item is Impl.Item && item.lootMobLevel > 0) {
            "\nИсточник: трофей с моба ур.${item.lootMobLevel}"
        } else ""
        itemDescription.setText(item.template.description + durText + weightStr + lootLine)
        itemDescription.pack()
        // The table is rebuilt each time, so the divider and charge label appear only for
        // artifacts whose charge line is not empty.
        textContainer.clearChildren()
        textContainer.add(itemDescription).row()
        if (item is Impl.Artifact && chargeLine.isNotEmpty()) {
            val divider = Image(DrawUtils.generateDrawableColor(Color(0.22f, 0.20f, 0.18f, 1f)))
            textContainer.add(divider).growX().height(2f).padTop(6f).padBottom(6f).row()
            chargeLabel.setText(chargeLine)
            textContainer.add(chargeLabel)
        }

        // When there is no exchange, the result is false and the propose button is shown.
        val alreadyProposed = gameState.exchange?.youProposedItems?.contains(item.id) == true
        // Items whose template is not dropable get neither button.
        if (item.template.dropable) {
            if (!alreadyProposed) buttonTable.add(addButton)
            if (alreadyProposed) buttonTable.add(removeButton)
        }

        imgItem.drawable = drawable
        // Packs again because the title, text and buttons change size from item to item.
        pack()
    }
}
