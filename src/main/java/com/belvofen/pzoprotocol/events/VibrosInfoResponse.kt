/*
 * Read-only shape of the four values VibrosInfoResponseBin encodes in this order.
 */
package com.belvofen.pzoprotocol.events

interface VibrosInfoResponse {
    val iterations: Int
    val ost: Int
    val vibrostime: Float
    val timeuron: Int
}
