/*
 * Read-only view of private messages, each a sender with its history strings.
 */
package com.belvofen.pzoprotocol.postal

interface PrivateMessageResponse {
    val messages: List<Message>

    interface Message {
        val from: String
        val history: List<String>
    }
}
