/*
 * Same three fields as BuyItemRequest, declared as a separate interface.
 */
package com.belvofen.pzoprotocol.items

interface BuyRepaItemRequest {
    val traderId : Int
    val itemType : String
    val quantity : Int
}
