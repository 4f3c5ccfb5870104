/*
 * Encodes a clan name and a player string as a binary message with id 117. toBin concatenates the
 * two string encodings, clanName first, and toMessage prepends the encoding of the id as a short
 * to that payload.
 */
package com.belvofen.pzoprotocol.clans

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class RejectRequestToClanRequestBin(
    val clanName: String,
    val player: String
) : BincoInterface {
    companion object {
        val BINCO_ID = 117
    }

    override fun getBincoId(): Int = BINCO_ID
    override fun toBin(): ByteArray {
        val out: MutableList<Byte> = mutableListOf()
        (DecodeUtils.stringToBin(clanName)).forEach { out.add(it) }
        (DecodeUtils.stringToBin(player)).forEach { out.add(it) }
        return out.toByteArray()
    }

    /**
     * The id 117 fits in a Short, so toShort keeps its value unchanged.
     */
    override fun toMessage(): ByteArray {
        val out: MutableList<Byte> = mutableListOf()
        (DecodeUtils.shortToBin(BINCO_ID.toShort())).forEach { out.add(it) }
        toBin().forEach { out.add(it) }
        return out.toByteArray()
    }
}
