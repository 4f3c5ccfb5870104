/*
 * Serializes a message carrying an Int id and a clan name. toBin writes the id and then the name
 * through DecodeUtils, and toMessage puts BINCO_ID, converted to a Short, in front of that body.
 */
package com.belvofen.pzoprotocol.clans

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class EndControlPointWarResponseBin(val id: Int, val clanName: String) : BincoInterface {

    companion object {
        val BINCO_ID = 108
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()

        DecodeUtils.intToBin(id).forEach {
            data.add(it)
        }

        // The name follows the id, so a reader must take the Int first and the string second.
        DecodeUtils.stringToBin(clanName).forEach {
            data.add(it)
        }

        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {

        val data = ArrayList<Byte>()

        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach {
            data.add(it)
        }

        this.toBin().forEach {
            data.add(it)
        }

        return data.toByteArray()
    }
}
