/*
 * Serializes a leave-clan request whose body is the clan name alone. toMessage prepends BINCO_ID,
 * converted to a Short, to the bytes from toBin.
 */
package com.belvofen.pzoprotocol.clans

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class LeaveClanRequestBin(val clanName: String) : BincoInterface {

    companion object {
        val BINCO_ID = 115
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {

        val data = ArrayList<Byte>()

        DecodeUtils.stringToBin(this.clanName).forEach {
            data.add(it)
        }

        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {

        val data = ArrayList<Byte>()

        // The id precedes the body. The body is produced anew by toBin on every call.
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach {
            data.add(it)
        }

        this.toBin().forEach {
            data.add(it)
        }

        return data.toByteArray()
    }

}
