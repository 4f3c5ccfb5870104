/*
 * Serializes a leave-clan response that has no fields, so toMessage returns only BINCO_ID
 * converted to a Short.
 */
package com.belvofen.pzoprotocol.clans

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class LeaveClanResponseBin() : BincoInterface {

    companion object {
        val BINCO_ID = 116
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()

        // The body is empty, so the message holds nothing after the id.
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
