/*
 * Serializes a teleport state record (an object id, a time value, a flag and two floats) into
 * bytes through DecodeUtils. toBin writes the five constructor fields in declaration order, and
 * toMessage puts the BINCO id in front of that payload to form a full message.
 */
package com.belvofen.pzoprotocol.states

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class TeleportStateResponseBin (
    val mapObjectId: Int,
    val mTime: Float,
    val t: Boolean,
    val kx: Float,
    val ky: Float
) : BincoInterface {

    companion object {
        /**
         * toMessage writes this id as a short, so it must fit in a short, as 458 does.
         */
        val BINCO_ID  = 458
    }

    /**
     * The order of these appends is the wire layout, so a reader decoding this record expects
     * exactly this field sequence.
     */
    override fun toBin(): ByteArray {
        val data = arrayListOf<Byte>()
        DecodeUtils.intToBin(mapObjectId).forEach {
            data.add(it)
        }
        DecodeUtils.floatToBin(mTime).forEach {
            data.add(it)
        }
        DecodeUtils.boolToBin(t).forEach {
            data.add(it)
        }
        DecodeUtils.floatToBin(kx).forEach {
            data.add(it)
        }
        DecodeUtils.floatToBin(ky).forEach {
            data.add(it)
        }
        return data.toByteArray()
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    // Message layout: the BINCO id as a short, followed by the payload.
    override fun toMessage(): ByteArray {
        val data = arrayListOf<Byte>()
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach {
            data.add(it)
        }
        // The payload is rebuilt by toBin on every call and follows the id with nothing in
        // between.
        toBin().forEach {
            data.add(it)
        }
        return data.toByteArray()
    }


}
