/*
 * Serializes a kick-from-clan response that has no fields, so toMessage produces only BINCO_ID
 * converted to a Short.
 */
package com.belvofen.pzoprotocol.clans

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class KickFromClanResponseBin() : BincoInterface {

    companion object {
        val BINCO_ID = 114
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {

        val data = ArrayList<Byte>()

        // The body is empty, so nothing follows the id in the message.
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
