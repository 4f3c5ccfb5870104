/*
 * Pairs a GameState with a queue of zero-argument callbacks, both exposed as public properties.
 */
package com.belvofen.pzocore.handlers

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState

import java.util.Queue

class OldResponseHandler(
    val gameState: GameState,
    val contextCalls: Queue<() -> Unit>
) {

    fun serverMsg(response: BincoInterface) {
    }
}
