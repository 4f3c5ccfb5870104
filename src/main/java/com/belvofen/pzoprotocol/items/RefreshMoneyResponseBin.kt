/*
 * Encodes a money balance update as a single int payload. toMessage prefixes it with BINCO_ID
 * narrowed to a short, so the message is the tag followed by the amount.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class RefreshMoneyResponseBin(
    val money: Int,
) : BincoInterface {
    companion object {
        val BINCO_ID = 0x102
    }

    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = arrayListOf<Byte>()
        // The value is written as given, with no range check here, so negative amounts are encoded
        // too.
        DecodeUtils.intToBin(money).forEach {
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
