package com.belvofen.pzocore.utils

import com.badlogic.gdx.math.MathUtils

object Rand {
    /**
     * Both bounds are inclusive, so (0, 1) gives 0 or 1.
     */
    fun getIntRnd(min: Int, max: Int): Int = MathUtils.random(min, max)
}
