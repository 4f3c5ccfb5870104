/*
 * Result of marking mail as read: success, or mail not found.
 */
package com.belvofen.pzoprotocol.postal

enum class MarkMailReadResponse {
    SUCCESS,
    NOT_FOUND
}
