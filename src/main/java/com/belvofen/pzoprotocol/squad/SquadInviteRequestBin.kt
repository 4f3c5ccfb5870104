/*
 * Serializes a squad invite: toBin encodes the target playerId, and toMessage puts the id 320,
 * converted to a short, ahead of it.
 */
package com.belvofen.pzoprotocol.squad

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class SquadInviteRequestBin(
    val playerId : Int
) : BincoInterface {
    override fun getBincoId(): Int = 320

    override fun toBin(): ByteArray {
        val data = arrayListOf<Byte>()
        DecodeUtils.intToBin(this.playerId).forEach { data.add(it) }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray{
        val data = arrayListOf<Byte>()
        // The value 320 fits in a short, so BINCO_ID.toShort() keeps it unchanged.
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        this.toBin().forEach { data.add(it) }
        return data.toByteArray()
    }

    companion object {
        val BINCO_ID = 320
    }
}
