package com.belvofen.pzoprotocol.chat

/**
 * A global chat message received from a player.
 * 53 - 0x35
 */
interface GlobalChatMessageResponse {
    /**
     * player's name
     */
    val name: String

    /**
     * player's chat message
     */
    val message: String
}
