package com.belvofen.pzoprotocol.chat

/**
 * A global chat message received from a player.
 * 52 - 0x34
 */
interface GlobalChatMessageRequest {
    /**
     * player's chat message
     */
    val text: String
}
