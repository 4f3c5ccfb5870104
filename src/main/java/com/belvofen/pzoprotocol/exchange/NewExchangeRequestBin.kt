/*
 * Encodes a request that carries one player id: toBin serializes playerId with
 * DecodeUtils.intToBin, and toMessage puts id 208, narrowed to Short, in front of that payload.
 */
package com.belvofen.pzoprotocol.exchange

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class NewExchangeRequestBin(
    val playerId: Int
) : BincoInterface {
    companion object {
        val BINCO_ID = 208
    }

    override fun getBincoId(): Int = 208

    override fun toBin(): ByteArray {
        val data = mutableListOf<Byte>()
        DecodeUtils.intToBin(playerId).forEach { data.add(it) }

        return data.toByteArray()
    }

    /**
     * The id header goes first so that a reader can pick the decoder before it reaches the
     * playerId bytes.
     */
    override fun toMessage(): ByteArray {
        val data = mutableListOf<Byte>()
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        toBin().forEach { data.add(it) }
        return data.toByteArray()
    }
}
