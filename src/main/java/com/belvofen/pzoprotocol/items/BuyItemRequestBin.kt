/*
 * Encodes a purchase request as trader id, item type string and quantity, in that order, and
 * toMessage frames it with type id 250.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils.intToBin
import com.belvofen.binco.DecodeUtils.shortToBin
import com.belvofen.binco.DecodeUtils.stringToBin

class BuyItemRequestBin(
    val traderId: Int, val itemType: String, val quantity: Int
) : BincoInterface {

    companion object {
        val BINCO_ID = 250
    }

    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = mutableListOf<Byte>()
        intToBin(traderId).forEach {
            data.add(it)
        }
        // The string sits between the two ints, so a reader parses traderId, then the string as
        // stringToBin laid it out, then quantity.
        stringToBin(itemType).forEach {
            data.add(it)
        }
        intToBin(quantity).forEach {
            data.add(it)
        }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = mutableListOf<Byte>()
        shortToBin(BINCO_ID.toShort()).forEach {
            data.add(it)
        }
        toBin().forEach {
            data.add(it)
        }
        return data.toByteArray()
    }
}
