/*
 * Mutable current and maximum life values, which default to 0 and 100.
 */
package com.belvofen.pzocore.entities

class Life(
    var life: Float = 0f,
    var maxLife: Float = 100f
)
