/*
 * Encodes a single clan name as a binary message with id 118. toBin yields only the string's
 * encoding, and toMessage puts the short form of the id before it.
 */
package com.belvofen.pzoprotocol.clans

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class RequestToJoinClanRequestBin(
    val clanName: String
) : BincoInterface {
    companion object {
        val BINCO_ID = 118
    }

    override fun getBincoId(): Int = BINCO_ID
    override fun toBin(): ByteArray {
        val out: MutableList<Byte> = mutableListOf()
        (DecodeUtils.stringToBin(clanName)).forEach { out.add(it) }
        return out.toByteArray()
    }

    /**
     * The same id-then-payload framing as the other message classes here, with id 118.
     */
    override fun toMessage(): ByteArray {
        val out: MutableList<Byte> = mutableListOf()
        (DecodeUtils.shortToBin(BINCO_ID.toShort())).forEach { out.add(it) }
        toBin().forEach { out.add(it) }
        return out.toByteArray()
    }
}
