/*
 * Encodes a player id plus an item id under protocol id 264, which toMessage writes ahead of
 * toBin's body.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class UseItemToAnotherRequestBin(
    val playerId: Int,
    val itemId: Int
) : BincoInterface {
    companion object {
        val BINCO_ID = 264
    }
    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = mutableListOf<Byte>()

        // Player id precedes item id; both are ints, so reordering these lines would silently swap
        // them for a reader.
        DecodeUtils.intToBin(playerId).forEach { data.add(it) }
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
