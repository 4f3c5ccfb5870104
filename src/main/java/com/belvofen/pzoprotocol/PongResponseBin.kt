/*
 * Encodes a pong with no payload as a Binco message. toMessage writes the id 511 as a short and
 * then appends the bytes from toBin, which are none.
 */
package com.belvofen.pzoprotocol

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class PongResponseBin: BincoInterface {

    companion object {
        val BINCO_ID: Int = 511
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    /**
     * There are no fields, so the payload is empty and the message carries only the type id.
     */
    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()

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
