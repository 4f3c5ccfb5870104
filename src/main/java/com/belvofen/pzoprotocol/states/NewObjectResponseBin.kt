/*
 * Encodes a new-object reply as id, type string, field count and then each field. Every field is
 * written through its own toMessage, so each one carries its type-id header and a reader can
 * decode mixed field types in sequence.
 */
package com.belvofen.pzoprotocol.states

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class NewObjectResponseBin(val id: Int, val type: String, val fields: List<BincoInterface>) : BincoInterface {

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val data: MutableList<Byte> = mutableListOf()

        DecodeUtils.intToBin(id).forEach { data.add(it) }
        DecodeUtils.stringToBin(type).forEach { data.add(it) }
        // The count comes before the fields so the decoder knows how many headed messages follow.
        // For example, one IntFieldBin gives a count of 1 followed by its 452 header and its two
        // ints, and an empty list writes only a count of 0.
        DecodeUtils.intToBin(fields.size).forEach { data.add(it) }
        fields.forEach { bincoInterface ->
            bincoInterface.toMessage().forEach { data.add(it) }
        }

        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data: MutableList<Byte> = mutableListOf()

        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }

        toBin().forEach { data.add(it) }

        return data.toByteArray()
    }

    companion object {
        val BINCO_ID = 453
    }
}
