/*
 * Encodes an idle request as x then y, each written with DecodeUtils.floatToBin, and toMessage
 * puts the short-encoded id 305 ahead of that payload.
 */
package com.belvofen.pzoprotocol.moves

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class IdleRequestBin(
    val x: Float,
    val y: Float
) : BincoInterface {
    companion object {
        val BINCO_ID = 305
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val bb = mutableListOf<Byte>()

        DecodeUtils.floatToBin(x).forEach {
            bb.add(it)
        }

        // Field order sets the byte layout: writing y before x would change the bytes sent for the
        // same values.
        DecodeUtils.floatToBin(y).forEach {
            bb.add(it)
        }

        return bb.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val bb = mutableListOf<Byte>()

        // Keep 305 in step with BINCO_ID; the header is written from the literal.
        DecodeUtils.shortToBin(305).forEach {
            bb.add(it)
        }

        toBin().forEach {
            bb.add(it)
        }

        return bb.toByteArray()
    }
}
