/*
 * Holds texture regions keyed by integer together with one cell height and width.
 */
package com.belvofen.pzocore.importers

import com.badlogic.gdx.graphics.g2d.TextureRegion

data class TileMediaData(
    val textures:   HashMap<Int, TextureRegion>,
    val cellHeight: Int,
    val cellWidth:  Int,
)
