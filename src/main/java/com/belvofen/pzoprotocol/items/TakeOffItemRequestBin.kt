/*
 * Encodes a request carrying one item id under protocol id 261; toMessage writes the id as a
 * short, then the body from toBin, which is just the item id from DecodeUtils.intToBin.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class TakeOffItemRequestBin(val itemId: Int): BincoInterface {
    companion object {
        val BINCO_ID = 261
    }
    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = mutableListOf<Byte>()

        DecodeUtils.intToBin(itemId).forEach { data.add(it) }

        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = mutableListOf<Byte>()

        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        toBin().forEach { data.add(it) }

        return data.toByteArray()
    }
}
