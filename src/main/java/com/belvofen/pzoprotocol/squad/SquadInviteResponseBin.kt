/*
 * Serializes a squad invite notice with id 321: toBin writes the inviter's name and then the
 * inviter's id, and toMessage puts the short id in front.
 */
package com.belvofen.pzoprotocol.squad

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class SquadInviteResponseBin(
    val inviterName: String,
    val inviterPlayerId : Int
) : BincoInterface {
    override fun getBincoId(): Int = 321

    override fun toBin(): ByteArray {
        // The field order is part of the format, so readers must decode the name before the id.
        val data = arrayListOf<Byte>()
        DecodeUtils.stringToBin(this.inviterName).forEach { data.add(it) }
        DecodeUtils.intToBin(this.inviterPlayerId).forEach { data.add(it) }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = arrayListOf<Byte>()
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        this.toBin().forEach { data.add(it) }
        return data.toByteArray()
    }

    companion object {
        val BINCO_ID = 321
    }
}
