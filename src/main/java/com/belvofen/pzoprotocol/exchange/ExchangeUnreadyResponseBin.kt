/*
 * Encodes a message with no fields: toMessage writes id 214, narrowed to Short, through
 * DecodeUtils and then appends the empty toBin payload.
 */
package com.belvofen.pzoprotocol.exchange

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class ExchangeUnreadyResponseBin : BincoInterface {
    companion object {
        val BINCO_ID = 214
    }

    /**
     * Repeats the literal instead of reading BINCO_ID, so the two must be kept equal by hand.
     */
    override fun getBincoId(): Int = 214

    override fun toBin(): ByteArray {
        val data = mutableListOf<Byte>()


        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = mutableListOf<Byte>()
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        toBin().forEach { data.add(it) }
        return data.toByteArray()
    }
}
