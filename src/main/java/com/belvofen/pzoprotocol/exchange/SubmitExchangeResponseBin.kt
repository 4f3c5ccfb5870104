/*
 * Encodes a reply with id 212 that carries a list of items and an amount of money. toBin writes
 * the item count, then the toBin bytes of each ItemBin in list order, then money. toMessage puts
 * the id, narrowed to Short, before that payload.
 */
package com.belvofen.pzoprotocol.exchange

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils
import com.belvofen.pzoprotocol.items.ItemBin

class SubmitExchangeResponseBin(
    val itemsList: List<ItemBin>,
    val money: Int
) : BincoInterface {
    companion object {
        val BINCO_ID = 212
    }

    override fun getBincoId(): Int = 212

    override fun toBin(): ByteArray {
        val data = mutableListOf<Byte>()
        // The count prefix lets a decoder know how many items to read. For example, two items give
        // intToBin(2), then the bytes of item one and item two, and money last.
        DecodeUtils.intToBin(itemsList.size).forEach { data.add(it) }
        itemsList.forEach { it.toBin().forEach { data.add(it) } }
        // Money comes after every item, so it can only be read once all the items have been
        // decoded.
        DecodeUtils.intToBin(money).forEach { data.add(it) }

        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = mutableListOf<Byte>()
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        toBin().forEach { data.add(it) }
        return data.toByteArray()
    }
}
