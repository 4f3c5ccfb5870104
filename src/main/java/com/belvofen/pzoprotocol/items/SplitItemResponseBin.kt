/*
 * Wire form of a split outcome. toMessage emits the 16-bit BINCO_ID tag followed by the single
 * status byte that toBin produces.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

enum class SplitItemResponseBin : BincoInterface {
    SUCCESS,
    NO_ITEM,
    INVALID_COUNT,
    NO_SPACE;

    companion object {
        val BINCO_ID = 0x119
    }

    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = arrayListOf<Byte>()
        // Each constant has a fixed code instead of one taken from its ordinal, so reordering the
        // constants keeps the wire values; NO_SPACE, for example, stays 0x04.
        val value = when (this) {
            SUCCESS -> 0x01
            NO_ITEM -> 0x02
            INVALID_COUNT -> 0x03
            NO_SPACE -> 0x04
            else -> throw Exception("Not found enum value")
        }
        data.add(value.toByte())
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
