/*
 * Keeps only namehero; id, x and y are accepted but not stored.
 */
package com.belvofen.pzocore.mapobjects

class ObjectAkkom(
    id: Int,
    x: Float,
    y: Float,
    val namehero: String
)
