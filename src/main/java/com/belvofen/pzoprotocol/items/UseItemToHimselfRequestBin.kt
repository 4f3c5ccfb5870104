/*
 * Encodes a request holding only an item id under protocol id 265; its body matches
 * TakeOffItemRequestBin's, so the leading id written by toMessage is what tells the two apart.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class UseItemToHimselfRequestBin(
    val itemId: Int
) : BincoInterface {
    companion object {
        val BINCO_ID = 265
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
