/*
 * Encodes a shoot-at-target request as a message. toBin writes targetId and then aimDirection
 * through DecodeUtils, and toMessage puts the message id 311, as a short, in front of that body.
 */
package com.belvofen.pzoprotocol.moves

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class ShootAtTargetRequestBin(
        val targetId: Int,
        val aimDirection: Float
): BincoInterface {
    companion object {
           val BINCO_ID : Int = 311
    }
    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()
        // The field order is part of the byte layout, so decoding must read the int before the
        // float.
        DecodeUtils.intToBin(targetId).forEach { data.add(it) }
        DecodeUtils.floatToBin(aimDirection).forEach { data.add(it) }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = ArrayList<Byte>()
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        toBin().forEach { data.add(it) }
        return data.toByteArray()
    }
}
