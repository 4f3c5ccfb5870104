/*
 * Outcome codes for a split request: success or one of three failure reasons.
 */
package com.belvofen.pzoprotocol.items

enum class SplitItemResponse {
    SUCCESS,
    NO_ITEM,
    INVALID_COUNT,
    NO_SPACE
}
