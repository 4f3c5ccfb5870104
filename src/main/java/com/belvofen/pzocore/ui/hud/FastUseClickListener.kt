/*
 * Handles a click on a fast-use slot. It uses the bound item through the hero by its id, then asks
 * the HUD to rebuild its fast-use block.
 */
package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.belvofen.pzocore.entities.Hero
import com.belvofen.pzoresources.items.Impl

class FastUseClickListener(
    private val hero: Hero,
    private val item: Impl,
    private val hud: Hud
) : ClickListener() {
override fun clicked(event: InputEvent, x: Float, y: Float) {
        hero.useItem(item.id)

        hud.setUpFastUseBlock()
        super.clicked(event, x, y)
    }
}
