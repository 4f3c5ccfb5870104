/*
 * Encodes an ammunition update. toBin writes bullets, dur and durMax in that order, and toMessage
 * prepends the 16-bit BINCO_ID, which tells this record apart from the armor update that carries
 * only the last two fields.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class RefreshBulletsResponseBin(
    val bullets: Int,
    val dur: Int,
    val durMax: Int,
) : BincoInterface {
    companion object {
        val BINCO_ID = 0x101
    }

    override fun getBincoId(): Int = BINCO_ID

    /**
     * Changing this field order changes the wire layout for every receiver of this tag.
     */
    override fun toBin(): ByteArray {
        val data = arrayListOf<Byte>()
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
