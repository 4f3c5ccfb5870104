package com.belvofen.pzoprotocol.chat

/**
 * A chat message received from another player.
 * 51 - 0x33
 */
interface BesideChatMessageResponse {
    /**
     * character's ID(map object manager)
     */
    val mapObjectId: Int

    /**
     * player's chat message
     */
    val text: String
}
