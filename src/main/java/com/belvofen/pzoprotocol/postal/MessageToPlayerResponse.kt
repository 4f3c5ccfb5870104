/*
 * Outcome of a message send: success or user not found.
 */
package com.belvofen.pzoprotocol.postal

enum class MessageToPlayerResponse {
    SUCCESS,
    USER_NOT_FOUND
}
