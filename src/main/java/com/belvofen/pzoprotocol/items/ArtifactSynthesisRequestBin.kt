/*
 * Encodes a synthesis request of exactly five item ids; toBin joins them in field order, itemId1
 * first, and toMessage places the type id before that payload. The payload carries no count, so
 * only the position of each id tells the slots apart.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils.intToBin
import com.belvofen.binco.DecodeUtils.shortToBin

class ArtifactSynthesisRequestBin(
    val itemId1: Int,
    val itemId2: Int,
    val itemId3: Int,
    val itemId4: Int,
    val itemId5: Int
) : BincoInterface {

    companion object {
        /**
         * Type tag for this request, sent as a Short by toMessage.
         */
        val BINCO_ID = 269
    }

    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = mutableListOf<Byte>()
        intToBin(itemId1).forEach {
            data.add(it)
        }
        intToBin(itemId2).forEach {
            data.add(it)
        }
        intToBin(itemId3).forEach {
            data.add(it)
        }
        intToBin(itemId4).forEach {
            data.add(it)
        }
        intToBin(itemId5).forEach {
            data.add(it)
        }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = mutableListOf<Byte>()
        shortToBin(BINCO_ID.toShort()).forEach {
            data.add(it)
        }
        toBin().forEach {
            data.add(it)
        }
        return data.toByteArray()
    }
}
