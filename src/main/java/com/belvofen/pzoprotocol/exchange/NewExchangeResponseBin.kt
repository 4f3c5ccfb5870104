/*
 * Encodes a reply with id 209. Its payload is exchangeId from DecodeUtils.intToBin followed by
 * playerName from DecodeUtils.stringToBin, and toMessage puts the id, narrowed to Short, before
 * it.
 */
package com.belvofen.pzoprotocol.exchange

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class NewExchangeResponseBin(
    val exchangeId: Int,
    val playerName: String
) : BincoInterface {
    companion object {
        val BINCO_ID = 209
    }

    /**
     * Returns BINCO_ID itself, so the header and this id share one source.
     */
    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = mutableListOf<Byte>()
        DecodeUtils.intToBin(exchangeId).forEach { data.add(it) }
        // The fields go out as the Int and then the String, and a decoder must read them in that
        // order.
        DecodeUtils.stringToBin(playerName).forEach { data.add(it) }

        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = mutableListOf<Byte>()
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        toBin().forEach { data.add(it) }
        return data.toByteArray()
    }
}
