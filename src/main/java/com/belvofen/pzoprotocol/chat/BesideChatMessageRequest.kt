package com.belvofen.pzoprotocol.chat

/**
 * In-proximity chat message received from a player.
 * 50 - 0x32
 */
interface BesideChatMessageRequest {
    /**
     * player's chat message
     */
    val text: String
}
