/*
 * Shows the contents of the world stash the player currently has open as a grid of item icons, and
 * turns a click on an icon into a request to take that item. The grid stays empty until refresh is
 * called, which rebuilds it from GameState and puts the scroll pane into the content table. The
 * image in the title bar hides the dialog.
 */
package com.belvofen.pzocore.ui.dialogs.stash

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzocore.ui.dialogs.dialogs.ItemMenu
import com.belvofen.pzoprotocol.stash.TakeFromWorldStashRequestBin

class StashDialog(private val skin: Skin,
                  private val gameState: GameState
) : Dialog("Тайник", skin) {
    private companion object {
        // Loaded once and shared by every stash dialog.
        val closeTexture by lazy { Texture("windout.png") }
    }
    /**
     * Clicking this image only hides the dialog; init places it in the title table.
     */
    private val closeButton = Image(closeTexture).apply {
        addListener(object : ClickListener(){
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                this@StashDialog.hide()
                super.clicked(event, x, y)
            }
        })
    }
    private val lmony = Label("Деньги 100 р", skin)
    private val grightit = Table().apply {
        setFillParent(false)
    }
    /**
     * Only vertical scrolling is allowed, so the five-column grid never scrolls sideways.
     */
    private val scroll = ScrollPane(grightit, skin).apply {
        this.setScrollingDisabled(true,false)
    }
    private val menu = ItemMenu(skin)

    init {
        this.isModal = true
        this.isMovable = true

        this.titleTable.add(closeButton).width(40f).height(40f).pad(2f,8f,2f,-8f)
    }

    /**
     * Rebuilds the grid from scratch on every call, so it can run again whenever the stash changes
     * without duplicating icons.
     */
    fun refresh() {
        // toList takes a snapshot, so later changes to the stash collection don't affect this
        // pass.
        val items = gameState.currentWorldStashItems.toList()
        var itt = 0
        grightit.clearChildren()
        items.forEach { item ->
            val img = ItemsRepo.getImage(item.template.typeItem)
            grightit.add(img).height(30f).width(30f).pad(2f)
            // A row break follows every fifth icon; for example, 12 items give rows of 5, 5 and 2.
            itt++
            if (itt % 5 == 0) grightit.row()
            img.addListener(object : ClickListener(){
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    // The stash id is read when the icon is clicked, not when the icon was built,
                    // and an id of 0 sends nothing.
                    val worldStashId = gameState.currentWorldStashId
                    if (worldStashId != 0)
                    gameState.connection.send(TakeFromWorldStashRequestBin(worldStashId, item.id))
                    super.clicked(event, x, y)
                }
            })
        }
        // The content table is cleared before the scroll pane is added back, so repeated refreshes
        // leave a single copy; pack then resizes the dialog to fit the new grid.
        this.contentTable.clear()
        this.contentTable.add(scroll).pad(7f,0f,0f,0f).fill()
        this.pack()
    }
}
