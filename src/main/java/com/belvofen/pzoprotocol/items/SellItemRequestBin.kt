/*
 * Encodes a sell request. toBin writes traderId then itemId, and toMessage prefixes the 16-bit
 * BINCO_ID tag, so the message reads tag, trader, item.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class SellItemRequestBin(
    val traderId: Int,
    val itemId: Int,
) : BincoInterface {
    companion object {
        val BINCO_ID = 0x103
    }

    override fun getBincoId(): Int = BINCO_ID

    /**
     * Both fields are ints, so swapping their order would not change the message length; it would
     * only exchange the two ids without any visible error.
     */
    override fun toBin(): ByteArray {
        val data = arrayListOf<Byte>()
        DecodeUtils.intToBin(traderId).forEach {
            data.add(it)
        }
        DecodeUtils.intToBin(itemId).forEach {
            data.add(it)
        }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = arrayListOf<Byte>()
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach {
            data.add(it)
        }
        toBin().forEach {
            data.add(it)
        }
        return data.toByteArray()
    }
}
