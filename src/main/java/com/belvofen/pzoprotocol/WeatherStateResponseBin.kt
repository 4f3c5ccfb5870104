/*
 * Encodes a weather state as a Binco message. toMessage writes the id 508 as a short and then adds
 * the payload from toBin: the rain flag, then the night float.
 */
package com.belvofen.pzoprotocol

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class WeatherStateResponseBin(
    val rain: Boolean,
    val night: Float
): BincoInterface {

    companion object {
        val BINCO_ID: Int = 508
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()

        // Fields are written in a fixed order, rain first and then night, so a reader must decode
        // them in the same order.
        DecodeUtils.boolToBin(rain).forEach { byte ->
            data.add(byte)
        }
        DecodeUtils.floatToBin(night).forEach { byte ->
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
