/*
 * Encodes a BuyRepaItem request in the same byte layout as BuyItemRequestBin (trader id, item type
 * string, then quantity) and frames it with type id 267.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils.intToBin
import com.belvofen.binco.DecodeUtils.shortToBin
import com.belvofen.binco.DecodeUtils.stringToBin

class BuyRepaItemRequestBin(
    val traderId: Int, val itemType: String, val quantity: Int
) : BincoInterface {

    companion object {
        /**
         * Only this tag tells it apart from BuyItemRequestBin on the wire, since the two payload
         * layouts are identical.
         */
        val BINCO_ID = 267
    }

    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = mutableListOf<Byte>()
        intToBin(traderId).forEach {
            data.add(it)
        }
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
