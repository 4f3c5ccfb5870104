/*
 * Adds itemsBinList to the request's fields; the binary form writes it size-prefixed after money.
 */
package com.belvofen.pzoprotocol.exchange

import com.belvofen.pzoprotocol.items.Item

interface ExchangeItemsUpdateResponse {
    val itemsList: List<Int>
    val money: Int
    val itemsBinList: List<Item>
}
