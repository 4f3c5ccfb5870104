/*
 * Serializes declining a squad invite with the same layout as the accept request, the inviter's
 * player id after the header, so only the id 323 tells the two apart.
 */
package com.belvofen.pzoprotocol.squad

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class SquadInviteDeclineRequestBin(
    val inviterPlayerId : Int
) : BincoInterface {
    /**
     * Must stay equal to BINCO_ID, which is the value toMessage actually writes.
     */
    override fun getBincoId(): Int = 323

    override fun toBin(): ByteArray {
        val data = arrayListOf<Byte>()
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
        val BINCO_ID = 323
    }
}
