/*
 * Requests creation of a clan. The body is only clanName, encoded by DecodeUtils.stringToBin, and
 * toMessage places BINCO_ID 106 as a short in front of it.
 */
package com.belvofen.pzoprotocol.clans

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

/**
 * Запрос на создание клана
 */
class CreateNewClanRequestBin(
        val clanName: String
) : BincoInterface {
    companion object {
        val BINCO_ID = 106
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>().apply {
            addAll(DecodeUtils.stringToBin(clanName).toList())
        }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = ArrayList<Byte>().apply {
            // As in the other messages here, the header goes before the body, so the receiver
            // reads the id first and then decodes the clan name.
            addAll(DecodeUtils.shortToBin(BINCO_ID.toShort()).toList())
            addAll(this@CreateNewClanRequestBin.toBin().toList())
        }
        return data.toByteArray()
    }
}
