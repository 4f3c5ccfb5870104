/*
 * Serializes a clan-names request that has no fields. toBin returns an empty array, so toMessage
 * yields only BINCO_ID converted to a Short.
 */
package com.belvofen.pzoprotocol.clans

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class GetClanNamesRequestBin() : BincoInterface {

    companion object {
        val BINCO_ID = 111
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {

        val data = ArrayList<Byte>()

        // Always empty, so the message consists of the id alone.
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
