/*
 * Shape of a sell request that names a trader and an item by their ids.
 */
package com.belvofen.pzoprotocol.items

interface SellItemRequest {
    val traderId: Int
    val itemId: Int
}
