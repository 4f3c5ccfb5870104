/*
 * Encodes a shot report for sending. toBin writes the shooter id, the start and end coordinates,
 * the gun type string and the hit entity id in a fixed order, and toMessage puts the message id
 * 308, as a short, in front of that body. Decoding must read the fields in the same order.
 */
package com.belvofen.pzoprotocol.moves

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class ShootResponseBin(
        val id: Int,
        val sx: Float,
        val sy: Float,
        val ex: Float,
        val ey: Float,
        val gunType: String,
        val hitEntityId: Int
): BincoInterface {
    companion object {
           val BINCO_ID : Int = 308
    }
    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()
        DecodeUtils.intToBin(id).forEach { data.add(it) }
        DecodeUtils.floatToBin(sx).forEach { data.add(it) }
        DecodeUtils.floatToBin(sy).forEach { data.add(it) }
        DecodeUtils.floatToBin(ex).forEach { data.add(it) }
        DecodeUtils.floatToBin(ey).forEach { data.add(it) }
        // gunType sits between the coordinates and hitEntityId, so where hitEntityId starts
        // depends on how many bytes stringToBin produces for this string.
        DecodeUtils.stringToBin(gunType).forEach { data.add(it) }
        DecodeUtils.intToBin(hitEntityId).forEach { data.add(it) }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = ArrayList<Byte>()
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        toBin().forEach { data.add(it) }
        return data.toByteArray()
    }
}
