/*
 * Matches ExchangeItemsUpdateRequestBin, which writes the list's size before its items, then
 * money.
 */
package com.belvofen.pzoprotocol.exchange

interface ExchangeItemsUpdateRequest {
    val itemsList: List<Int>
    val money: Int
}
