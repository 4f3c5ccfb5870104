/*
 * Takes an id and coordinates without storing them, and nests a clan-name and float score pair.
 */
package com.belvofen.pzocore.mapobjects

class ControlPoint(
    id: Int,
    x: Float,
    y: Float
) {
    class Score(
        val clanName: String,
        val score: Float
    )
}
