/*
 * Encodes an artifact id and an item id for sending; toBin writes both ints in constructor order,
 * and toMessage puts the type id ahead of them.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils.intToBin
import com.belvofen.binco.DecodeUtils.shortToBin

class ArtifactChargeRequestBin(val artifactId: Int, val mglaItemId: Int) : BincoInterface {

    companion object {
        /**
         * Type tag that toMessage writes first; 278 fits in a Short, so the toShort cast keeps its
         * value.
         */
        val BINCO_ID = 278
    }

    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = mutableListOf<Byte>()
        intToBin(artifactId).forEach {
            data.add(it)
        }
        intToBin(mglaItemId).forEach {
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
