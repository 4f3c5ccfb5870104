/*
 * Encodes a move request as direction, x, y and the run flag in that order, using the DecodeUtils
 * float and boolean encoders, and toMessage prefixes the payload with id 306 as a short.
 */
package com.belvofen.pzoprotocol.moves

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class MoveRequestBin(
    val direction: Float,
    val x: Float,
    val y: Float,
    val run: Boolean
) : BincoInterface {
    companion object {
        val BINCO_ID = 306
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val bb = mutableListOf<Byte>()

        DecodeUtils.floatToBin(direction).forEach {
            bb.add(it)
        }

        DecodeUtils.floatToBin(x).forEach {
            bb.add(it)
        }

        DecodeUtils.floatToBin(y).forEach {
            bb.add(it)
        }

        // The run flag goes last, after all three floats, so reordering fields or changing their
        // types alters the payload layout.
        DecodeUtils.boolToBin(run).forEach {
            bb.add(it)
        }

        return bb.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val bb = mutableListOf<Byte>()

        // The literal 306 must equal BINCO_ID, since the header does not read the constant.
        DecodeUtils.shortToBin(306).forEach {
            bb.add(it)
        }

        toBin().forEach {
            bb.add(it)
        }

        return bb.toByteArray()
    }
}
