/*
 * Declares read-only access to an Int exchange id and a String player name.
 */
package com.belvofen.pzoprotocol.exchange

interface NewExchangeResponse {
    val exchangeId: Int
    val playerName: String
}
