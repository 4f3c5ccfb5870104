/*
 * Encodes a time value as a Binco message. toMessage writes the id 507 as a short and then adds
 * the payload from toBin, which holds only the time field encoded by DecodeUtils.intToBin.
 */
package com.belvofen.pzoprotocol

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class TimeResponseBin(val time: Int): BincoInterface {

    companion object {
        val BINCO_ID: Int = 507
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()

        // Every Int value is written as given, with no range check before it is encoded.
        DecodeUtils.intToBin(time).forEach { byte ->
            data.add(byte)
        }

        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = ArrayList<Byte>()

        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { byte ->
            data.add(byte)
        }

        toBin().forEach { byte ->
            data.add(byte)
        }

        return data.toByteArray()
    }
}
