/*
 * Routes global chat messages. Messages from the sender "SERVER" that start with a stash prefix
 * drive the world-stash tracker and its popups. All other messages, including stash-prefixed text
 * from any other sender, go to the global message pool. A spawn notice starts or refreshes the
 * tracker. Found, expired and clear notices close it.
 */
package com.belvofen.pzocore.handlers.messages

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.handlers.ResponseHandler
import com.belvofen.pzoprotocol.chat.GlobalChatMessageResponseBin

class GlobalChatMessageHandler(val gameState: GameState) : ResponseHandler {
    override fun process(response: BincoInterface) {
        if (response !is GlobalChatMessageResponseBin) return
        val name = response.name
        val msg = response.message

        if (name == "SERVER" && msg.startsWith(STASH_SPAWN_PREFIX)) {
            val payload = msg.removePrefix(STASH_SPAWN_PREFIX)
            // For "Text|120|5000", text is "Text", destroySeconds is 120 and expireAtMs is 5000. A
            // missing or bad seconds field becomes 0.
            val parts = payload.split("|", limit = 4)
            val text = parts.getOrNull(0)?.trim().orEmpty()
            val destroySeconds = parts.getOrNull(1)?.toIntOrNull() ?: 0
            val expireAtMs = parts.getOrNull(2)?.toLongOrNull()
            // A blank text or a seconds value of 0 or less skips the tracker, but the message is
            // still consumed.
            if (text.isNotBlank() && destroySeconds > 0) {
                // This is checked before showWorldStashTracker runs, so it compares against the
                // tracker from before this message. A repeat with the same text and the same
                // positive expiry refreshes the tracker without a new popup.
                val isContinuedSameEvent = gameState.activeWorldStashText == text &&
                    expireAtMs != null && expireAtMs > 0L && gameState.activeWorldStashExpireAtMs == expireAtMs
                gameState.showWorldStashTracker(text, destroySeconds, expireAtMs)
                if (!isContinuedSameEvent) {
                    gameState.hudPopups.add(GameState.HudPopup.StashSpawn(text))
                }
            }
            return
        }

        if (name == "SERVER" && msg.startsWith(STASH_FOUND_PREFIX)) {
            val text = msg.removePrefix(STASH_FOUND_PREFIX).trim()
            // The tracker is cleared even when the text is blank; only the popup needs text.
            gameState.clearWorldStashTracker()
            if (text.isNotBlank()) gameState.hudPopups.add(GameState.HudPopup.StashFound(text))
            return
        }
        if (name == "SERVER" && msg.startsWith(STASH_EXPIRED_PREFIX)) {
            val text = msg.removePrefix(STASH_EXPIRED_PREFIX).trim()
            gameState.clearWorldStashTracker()
            if (text.isNotBlank()) gameState.hudPopups.add(GameState.HudPopup.StashExpired(text))
            return
        }
        if (name == "SERVER" && msg.startsWith(STASH_CLEAR_PREFIX)) {
            gameState.clearWorldStashTracker()
            return
        }

        gameState.globalMessagesPool.add(GameState.GlobalMessage(
            playerName = name,
            text = msg
        ))
    }

    companion object {
        /**
         * Each prefix ends in "|", so removePrefix leaves just the payload.
         */
        private const val STASH_SPAWN_PREFIX = "@@STASH_SPAWN|"
        private const val STASH_FOUND_PREFIX = "@@STASH_FOUND|"
        private const val STASH_EXPIRED_PREFIX = "@@STASH_EXPIRED|"
        private const val STASH_CLEAR_PREFIX = "@@STASH_CLEAR|"
    }
}
