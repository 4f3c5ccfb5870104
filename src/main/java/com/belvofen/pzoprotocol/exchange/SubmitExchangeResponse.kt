/*
 * Declares read-only access to a list of Item values and an Int money amount.
 */
package com.belvofen.pzoprotocol.exchange

import com.belvofen.pzoprotocol.items.Item

interface SubmitExchangeResponse {
    val itemsList: List<Item>
    val money: Int
}
