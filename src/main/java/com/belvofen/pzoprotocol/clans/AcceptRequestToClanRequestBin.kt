/*
 * Encodes a request to accept a player into a clan. toBin writes clanName and then player with
 * DecodeUtils.stringToBin. toMessage puts BINCO_ID 100, encoded as a short, in front of that body.
 */
package com.belvofen.pzoprotocol.clans

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class AcceptRequestToClanRequestBin(
        val clanName: String,
        val player: String
) : BincoInterface {
    companion object {
        val BINCO_ID = 100
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>().apply {
            // Field order is part of the format, so a reader must decode clanName before player.
            addAll(DecodeUtils.stringToBin(clanName).toList())
            addAll(DecodeUtils.stringToBin(player).toList())
        }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = ArrayList<Byte>().apply {
            // The id header comes first so the receiver can pick a decoder before it reads the
            // body.
            addAll(DecodeUtils.shortToBin(BINCO_ID.toShort()).toList())
            addAll(this@AcceptRequestToClanRequestBin.toBin().toList())
        }
        return data.toByteArray()
    }
}
