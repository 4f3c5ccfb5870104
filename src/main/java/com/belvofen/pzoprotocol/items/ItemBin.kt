/*
 * Serializes one inventory item into a binary record. toBin writes id, type, count, bullets, dur
 * and durMax in that fixed order, and toMessage puts the 16-bit form of BINCO_ID in front of that
 * record so a receiver can tell which layout follows.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class ItemBin(
    val id: Int,
    val type: String,
    val count: Int,
    val bullets: Int,
    val dur: Int,
    val durMax: Int,
) : BincoInterface {
    companion object {
        /**
         * Message tag for item records; toMessage narrows it with toShort, so it must stay within
         * the 16-bit range.
         */
        val BINCO_ID = 0x100
    }

    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = arrayListOf<Byte>()
        DecodeUtils.intToBin(id).forEach {
            data.add(it)
        }
        DecodeUtils.stringToBin(type).forEach {
            data.add(it)
        }
        DecodeUtils.intToBin(count).forEach {
            data.add(it)
        }
        DecodeUtils.intToBin(bullets).forEach {
            data.add(it)
        }
        DecodeUtils.intToBin(dur).forEach {
            data.add(it)
        }
        DecodeUtils.intToBin(durMax).forEach {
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
