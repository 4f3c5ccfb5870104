/*
 * Serializes a request to kick a player from the squad: toBin encodes playerId, and toMessage puts
 * the id 327, converted to a short, in front of it.
 */
package com.belvofen.pzoprotocol.squad

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class SquadKickRequestBin(
    val playerId : Int
) : BincoInterface {

    /**
     * Must stay equal to BINCO_ID, which toMessage uses for the header.
     */
    override fun getBincoId(): Int = 327

    override fun toBin(): ByteArray {
        val data = arrayListOf<Byte>()
        DecodeUtils.intToBin(this.playerId).forEach { data.add(it) }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = arrayListOf<Byte>()
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        this.toBin().forEach { data.add(it) }
        return data.toByteArray()
    }

    companion object {
        val BINCO_ID = 327
    }
}
