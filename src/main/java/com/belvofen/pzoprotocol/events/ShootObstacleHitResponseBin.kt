/*
 * Encodes a shot that hit an obstacle into a binary message with id 156. The payload holds only
 * the x and y floats, x first, and toMessage prepends the short form of the id.
 */
package com.belvofen.pzoprotocol.events

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class ShootObstacleHitResponseBin(
    val x: Float,
    val y: Float
) : BincoInterface {
    companion object {
        val BINCO_ID = 156
    }

    override fun getBincoId(): Int = BINCO_ID
    override fun toBin(): ByteArray {
        val out: MutableList<Byte> = mutableListOf()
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
