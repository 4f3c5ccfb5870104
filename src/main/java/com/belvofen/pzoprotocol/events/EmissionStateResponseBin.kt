/*
 * Serializes an emission state (phase, seconds remaining, shelter flag) into a binary message with
 * id 155. toBin appends the int, float and boolean encodings in that order, and toMessage prefixes
 * the payload with the id encoded as a short.
 */
package com.belvofen.pzoprotocol.events

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class EmissionStateResponseBin(
    val phase: Int,
    val secRemaining: Float,
    val inShelter: Boolean
) : BincoInterface {
    companion object {
        val BINCO_ID = 155
    }

    override fun getBincoId(): Int = BINCO_ID
    /**
     * The order int, float, boolean written here is the payload layout, so reordering these calls
     * changes the bytes produced.
     */
    override fun toBin(): ByteArray {
        val out: MutableList<Byte> = mutableListOf()
        (DecodeUtils.intToBin(phase)).forEach { out.add(it) }
        (DecodeUtils.floatToBin(secRemaining)).forEach { out.add(it) }
        (DecodeUtils.boolToBin(inShelter)).forEach { out.add(it) }
        return out.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val out: MutableList<Byte> = mutableListOf()
        (DecodeUtils.shortToBin(BINCO_ID.toShort())).forEach { out.add(it) }
        toBin().forEach { out.add(it) }
        return out.toByteArray()
    }
}
