/*
 * Declares read-only float coordinates x and y for an idle request.
 */
package com.belvofen.pzoprotocol.moves

interface IdleRequest {
    val x: Float
    val y: Float
}
