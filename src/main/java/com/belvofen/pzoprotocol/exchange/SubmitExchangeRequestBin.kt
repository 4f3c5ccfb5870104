/*
 * Encodes a request with id 210 whose payload is the single Int id, written by
 * DecodeUtils.intToBin, and toMessage puts the id, narrowed to Short, before it.
 */
package com.belvofen.pzoprotocol.exchange

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class SubmitExchangeRequestBin(
    val id: Int
) : BincoInterface {
    companion object {
        val BINCO_ID = 210
    }

    override fun getBincoId(): Int = 210

    override fun toBin(): ByteArray {
        val data = mutableListOf<Byte>()
        // The id is the whole payload, so toBin holds nothing but these bytes.
        DecodeUtils.intToBin(id).forEach { data.add(it) }

        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = mutableListOf<Byte>()
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        toBin().forEach { data.add(it) }
        return data.toByteArray()
    }
}
