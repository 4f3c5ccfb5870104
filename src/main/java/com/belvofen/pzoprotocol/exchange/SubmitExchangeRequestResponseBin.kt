/*
 * Encodes an acknowledgement with id 211 and no fields: toBin returns an empty array, so the
 * output of toMessage is only the encoded id, narrowed to Short.
 */
package com.belvofen.pzoprotocol.exchange

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class SubmitExchangeRequestResponseBin : BincoInterface {
    companion object {
        val BINCO_ID = 211
    }

    /**
     * Repeats the literal instead of reading BINCO_ID, so the two must be kept equal by hand.
     */
    override fun getBincoId(): Int = 211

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
