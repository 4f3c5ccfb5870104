/*
 * Goes through newly added items in order and passes each one's template item type to the HUD's
 * new-item message window. An empty list does nothing.
 */
package com.belvofen.pzocore.ui.hud

import com.belvofen.pzoresources.items.Impl

internal class HudItemDiffListener(
    private val hud: Hud
) : (List<Impl>) -> Unit {

    override fun invoke(diff: List<Impl>) {
        diff.forEach { item ->
            hud.newItemMessage.setItemWindow(item.template.typeItem)
        }
    }
}
