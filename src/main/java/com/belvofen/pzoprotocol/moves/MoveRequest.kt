/*
 * Declares a move request's direction, coordinates and run flag as read-only properties.
 */
package com.belvofen.pzoprotocol.moves

interface MoveRequest {
    val direction: Float

    val x: Float
    val y: Float

    val run: Boolean
}
