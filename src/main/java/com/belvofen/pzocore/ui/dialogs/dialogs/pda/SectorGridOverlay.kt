package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup
import com.belvofen.pzocore.utils.DrawUtils

/**
 * Sector grid over the PDA map: the map region is split into SECTORS x SECTORS equal cells, each
 * numbered in its top-left corner (1 is top-left, counting left to right, then down). It takes no
 * touches, so dragging and zooming reach the map widget.
 */
class SectorGridOverlay(skin: Skin) : WidgetGroup() {
    private val lineDrawable = DrawUtils.generateDrawableColor(Color.WHITE)
    private val lineColor = Color(1f, 1f, 1f, 0.25f)
    private val numberLabels = List(SECTORS * SECTORS) { i ->
        Label((i + 1).toString(), skin).apply {
            setFontScale(0.7f)
            color = Color(1f, 1f, 1f, 0.6f)
        }
    }

    init {
        touchable = Touchable.disabled
        isTransform = false
        numberLabels.forEach { addActor(it) }
    }

    /** Covers the map image: bottom-left at (panX, panY), region size times zoom. */
    fun updateParams(panX: Float, panY: Float, zoom: Float, regionW: Int, regionH: Int) {
        setBounds(panX, panY, regionW * zoom, regionH * zoom)
        val cellW = width / SECTORS
        val cellH = height / SECTORS
        numberLabels.forEachIndexed { i, label ->
            label.pack()
            label.setPosition((i % SECTORS) * cellW + 3f, height - (i / SECTORS) * cellH - label.height - 1f)
        }
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        val old = batch.packedColor
        batch.setColor(lineColor.r, lineColor.g, lineColor.b, lineColor.a * parentAlpha)
        for (k in 0..SECTORS) {
            lineDrawable.draw(batch, x + k * width / SECTORS, y, 1f, height)
            lineDrawable.draw(batch, x, y + k * height / SECTORS, width, 1f)
        }
        batch.packedColor = old
        super.draw(batch, parentAlpha)
    }

    private companion object {
        const val SECTORS = 8
    }
}
