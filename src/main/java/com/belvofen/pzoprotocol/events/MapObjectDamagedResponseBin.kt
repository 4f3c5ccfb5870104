/*
 * Serializes a map object damage event into a binary message with id 150. toBin writes the int id
 * and then two floats, currentLife before damage. toMessage puts the short-encoded id ahead of
 * that payload.
 */
package com.belvofen.pzoprotocol.events

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class MapObjectDamagedResponseBin(
    val id: Int,
    val currentLife: Float,
    val damage: Float
) : BincoInterface {
    companion object {
        val BINCO_ID = 150
    }

    override fun getBincoId(): Int = BINCO_ID
    /**
     * currentLife and damage are both floats, so swapping their order would give bytes of the same
     * shape with the values exchanged.
     */
    override fun toBin(): ByteArray {
        val out: MutableList<Byte> = mutableListOf()
        (DecodeUtils.intToBin(id)).forEach { out.add(it) }
        (DecodeUtils.floatToBin(currentLife)).forEach { out.add(it) }
        (DecodeUtils.floatToBin(damage)).forEach { out.add(it) }
        return out.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val out: MutableList<Byte> = mutableListOf()
        (DecodeUtils.shortToBin(BINCO_ID.toShort())).forEach { out.add(it) }
        toBin().forEach { out.add(it) }
        return out.toByteArray()
    }
}
