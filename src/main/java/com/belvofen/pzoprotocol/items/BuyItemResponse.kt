/*
 * Purchase outcomes matching BuyItemResponseBin's constants, but with no byte codes.
 */
package com.belvofen.pzoprotocol.items

enum class BuyItemResponse {

    SUCCESS,
    NO_MONEY,
    NO_SPACE,
    INVALID
}
