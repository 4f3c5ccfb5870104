/*
 * Encodes a wear-item request for itemId: toBin writes the id through DecodeUtils.intToBin, and
 * toMessage puts the id 266, written as a short, ahead of that payload.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class WearItemRequestBin(
    val itemId: Int
) : BincoInterface {
    companion object {
        val BINCO_ID = 266
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val bb = mutableListOf<Byte>()

        DecodeUtils.intToBin(itemId).forEach {
            bb.add(it)
        }

        return bb.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val bb = mutableListOf<Byte>()

        // This literal repeats BINCO_ID and must be kept equal to it, or the header sent would
        // differ from what getBincoId reports.
        DecodeUtils.shortToBin(266).forEach {
            bb.add(it)
        }

        toBin().forEach {
            bb.add(it)
        }

        return bb.toByteArray()
    }
}
