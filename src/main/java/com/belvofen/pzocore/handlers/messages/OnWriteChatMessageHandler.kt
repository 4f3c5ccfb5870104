/*
 * Accepts only OnWriteChatMessageResponseBin and returns; a matching response leaves gameState
 * unchanged.
 */
package com.belvofen.pzocore.handlers.messages

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.chat.OnWriteChatMessageResponseBin

class OnWriteChatMessageHandler(val gameState: GameState) : ResponseHandler {
    override fun process(response: BincoInterface) {
        if (response !is OnWriteChatMessageResponseBin) return
    }
}
