package com.belvofen.pzocore.utils

import com.badlogic.gdx.math.Vector2
import com.belvofen.pzocore.entities.MapObject

object Overlap {
    /**
     * Straight-line distance between the positions of two map objects.
     */
    fun dist(a: MapObject, b: MapObject): Float = Vector2.dst(a.x, a.y, b.x, b.y)
}
