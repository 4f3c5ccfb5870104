/*
 * Encodes a missed shot into a binary message with id 157. The payload is the target id as an int,
 * then x and then y as floats, and toMessage prepends the short-encoded id.
 */
package com.belvofen.pzoprotocol.events

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class ShootMissResponseBin(
    val targetId: Int,
    val x: Float,
    val y: Float
) : BincoInterface {
    companion object {
        val BINCO_ID = 157
    }

    override fun getBincoId(): Int = BINCO_ID
    /**
     * The target id comes before the coordinates, and x always precedes y in the payload.
     */
    override fun toBin(): ByteArray {
        val out: MutableList<Byte> = mutableListOf()
        (DecodeUtils.intToBin(targetId)).forEach { out.add(it) }
        (DecodeUtils.floatToBin(x)).forEach { out.add(it) }
        (DecodeUtils.floatToBin(y)).forEach { out.add(it) }
        return out.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val out: MutableList<Byte> = mutableListOf()
        (DecodeUtils.shortToBin(BINCO_ID.toShort())).forEach { out.add(it) }
        toBin().forEach { out.add(it) }
        return out.toByteArray()
    }
}
