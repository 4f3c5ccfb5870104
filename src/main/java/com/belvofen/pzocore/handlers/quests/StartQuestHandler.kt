/*
 * Receives a quest start response through the shared ResponseHandler interface; any response that
 * is not a StartQuestResponseBin makes process return at once.
 */
package com.belvofen.pzocore.handlers.quests

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.quests.StartQuestResponseBin

class StartQuestHandler(
    val gameState: GameState
) : ResponseHandler {
    override fun process(response: BincoInterface) {
        if (response !is StartQuestResponseBin) return
    }
}
