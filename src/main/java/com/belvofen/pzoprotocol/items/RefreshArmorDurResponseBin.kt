/*
 * Encodes an armor durability update. toBin writes dur then durMax, and toMessage puts the 16-bit
 * BINCO_ID tag in front of that payload to produce the bytes of one message.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class RefreshArmorDurResponseBin(
    val dur: Int,
    val durMax: Int,
) : BincoInterface {
    companion object {
        val BINCO_ID = 0x11A
    }

    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = arrayListOf<Byte>()
        DecodeUtils.intToBin(dur).forEach {
            data.add(it)
        }
        DecodeUtils.intToBin(durMax).forEach {
            data.add(it)
        }
        return data.toByteArray()
    }

    /**
     * The tag goes first so the receiver can choose this layout before it reads the payload.
     */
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
