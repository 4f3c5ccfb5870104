/*
 * Encodes a request to split a stack. toBin writes itemId then splitCount, and toMessage prefixes
 * the 16-bit BINCO_ID tag; SplitItemResponseBin uses the next tag, 0x119.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class SplitItemRequestBin(
    val itemId: Int,
    val splitCount: Int,
) : BincoInterface {
    companion object {
        val BINCO_ID = 0x118
    }

    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = arrayListOf<Byte>()
        DecodeUtils.intToBin(itemId).forEach {
            data.add(it)
        }
        // splitCount is not checked here, so zero or negative values are encoded as given.
        DecodeUtils.intToBin(splitCount).forEach {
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
