/*
 * Builds the request that marks one mail as read. toMessage writes the id 373, converted to Short,
 * as a header, and toBin then writes mailId as an int.
 */
package com.belvofen.pzoprotocol.postal

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class MarkMailReadRequestBin(val mailId: Int) : BincoInterface {

    companion object {

        val BINCO_ID = 373

    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()

        DecodeUtils.intToBin(mailId).forEach {
            data.add(it)
        }

        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = ArrayList<Byte>()

        // toShort keeps only the low 16 bits. 373 fits in that range, so the header carries the id
        // unchanged.
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach {
            data.add(it)
        }

        this.toBin().forEach {
            data.add(it)
        }

        return data.toByteArray()
    }
 
}
