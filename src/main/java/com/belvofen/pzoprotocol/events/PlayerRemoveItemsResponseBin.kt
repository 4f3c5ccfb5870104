/*
 * Serializes a list of item ints into a binary message with id 151. toBin writes the list size and
 * then each element's int encoding in list order, and toMessage prefixes the id as a short.
 */
package com.belvofen.pzoprotocol.events

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class PlayerRemoveItemsResponseBin(
    val items: List<Int>
) : BincoInterface {
    companion object {
        val BINCO_ID = 151
    }

    override fun getBincoId(): Int = BINCO_ID
    override fun toBin(): ByteArray {
        val out: MutableList<Byte> = mutableListOf()
        (DecodeUtils.intToBin(items.size)).forEach { out.add(it) }
        items.forEach { 
    (DecodeUtils.intToBin(it)).forEach { out.add(it) }
}
        return out.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val out: MutableList<Byte> = mutableListOf()
        (DecodeUtils.shortToBin(BINCO_ID.toShort())).forEach { out.add(it) }
        toBin().forEach { out.add(it) }
        return out.toByteArray()
    }
}
