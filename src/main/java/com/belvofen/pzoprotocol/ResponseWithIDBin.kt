/*
 * Wraps another Binco message under an integer id. toMessage writes the id 601 as a short and then
 * adds the bytes from toBin. Those bytes are this id followed by the inner response's own
 * toMessage output.
 */
package com.belvofen.pzoprotocol

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class ResponseWithIDBin(val id: Int, val response: BincoInterface): BincoInterface {

    companion object {
        val BINCO_ID: Int = 601
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()

        DecodeUtils.intToBin(id).forEach { byte ->
            data.add(byte)
        }

        // The inner message keeps its own type id, so wrapping a pong gives 601, then the id, then
        // 511.
        response.toMessage().forEach { byte ->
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
