/*
 * Request shape for sending a text message to a named player.
 */
package com.belvofen.pzoprotocol.postal

interface MessageToPlayerRequest {
    val player: String
    val text: String
}
