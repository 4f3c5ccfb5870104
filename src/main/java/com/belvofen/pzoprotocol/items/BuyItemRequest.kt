/*
 * Read-only purchase fields: trader id, item type name and quantity.
 */
package com.belvofen.pzoprotocol.items

interface BuyItemRequest {
    val traderId : Int
    val itemType : String
    val quantity : Int
}
