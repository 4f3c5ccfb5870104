/*
 * Builds a modal dialog that cannot be moved or resized. It has a scrollable list of player names
 * on the left and a message pane on the right, with a search button and a text input in the row
 * below. The constructor empties the tables inherited from ClosableDialog and lays out this grid
 * through initPlayersList. Clicking a name calls initMessages, which replaces the pane's contents
 * with a new scrollable column of labels and repacks the content table.
 */
package com.belvofen.pzocore.ui.dialogs.postal

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextArea
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Array
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.ui.hud.Hud

class PostalDialog(val gameState: GameState, skin: Skin, val hud: Hud) :
    ClosableDialog("Сообщения", skin) {

    private val playersTable: Table = Table(skin)
    private var newPlayer: TextButton = TextButton("Найти", skin)
    private val messagesTable: Table = Table(skin)

    private val messageInput: TextArea = TextArea("", skin)

    var submit: TextButton
    var clear: TextButton
    var cancel: TextButton

    init {
        isModal = true
        setMovable(false)
        isResizable = false
        isTransform = true
        setClip(true)
        // Removes every listener the base dialog attached to the button table, then empties both
        // tables so the layout below starts from nothing.
        buttonTable.listeners.forEach { buttonTable.removeListener(it) }
        contentTable.clearChildren()
        buttonTable.clearChildren()
        contentTable.padTop(10f).left()
        buttonTable.left()
        // This runs before submit, clear and cancel are assigned, so initPlayersList must not read
        // those fields.
        initPlayersList()

        submit = TextButton("Подтвердить", skin)
        clear = TextButton("Очистить", skin)
        cancel = TextButton("Отменить сделку", skin)
    }

    fun initPlayersList() {
        val list = com.badlogic.gdx.scenes.scene2d.ui.List<String>(skin)
        val array = Array<String>()
        arrayOf("Jack1", "Jack2", "Jack3", "Jack4", "Jack5", "Jack6",
            "Jackab", "Jackba", "Jacka3", "Jacks4", "Jackd5", "Jackf6").forEach { array.add(it) }
        list.setItems(array)
        // Only one name can be selected at a time, and the selection is allowed to be empty.
        list.selection.multiple = false
        list.selection.required = false
        list.addListener(
            object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    // Rebuilds the message pane for whichever name is selected after the click.
                    initMessages(list.selected)
                    super.clicked(event, x, y)
                }
            }
        )
        val scrollPane = ScrollPane(list, skin)
        playersTable.add(scrollPane).expand(true, true).fill(true, true)

        // The first row is the 150-wide list and the 300-wide message pane, both 300 high; the
        // next row places the search button under the list and the input under the pane.
        contentTable.add(playersTable).height(300f).width(150f).expand(true, false).fill(true, false)
        contentTable.add(messagesTable).height(300f).width(300f).expand(true, false).fill(true, false).row()

        contentTable.add(newPlayer).expand(true, false).fill(true, false)
        contentTable.add(messageInput).expand(true, false).fill(true, false).row()
        contentTable.row()
        this.pack()
    }

    /**
     * Throws away the previous pane and builds 100 labels whose text is the name plus the index,
     * so a name "A" yields "A0" through "A99"; even indices align left and odd ones align right.
     */
    fun initMessages(player: String) {
        messagesTable.clearChildren()
        val messageTable = Table(skin)
        for (i in 0 until 100) {
            val itemLabel = Label(player + i, skin)
            if (i % 2 == 0) itemLabel.setAlignment(Align.left) else itemLabel.setAlignment(Align.right)
            messageTable.add(itemLabel).expand(true, false).fill(true, false)
            messageTable.row()
        }
        val scrollPane = ScrollPane(messageTable, skin)
        // layout computes the scroll limits first; scrollTo at y 0 targets the bottom edge,
        // because scene2d's y axis points up, so the view opens on the last label, and
        // updateVisualScroll jumps there without animating.
        scrollPane.layout()
        scrollPane.scrollTo(0f, 0f, 0f, 0f)
        scrollPane.updateVisualScroll()
        messagesTable.add(scrollPane).expand(true, false).fill(true, false)
        contentTable.pack()
    }

}
