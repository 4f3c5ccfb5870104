/*
 * Encodes a message with no payload: toBin always returns an empty array, so toMessage holds only
 * BINCO_ID 352 passed through shortToBin.
 */
package com.belvofen.pzoprotocol.postal

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class NewMessageResponseBin : BincoInterface {
    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()

        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = ArrayList<Byte>()

        // The id header comes before an empty body, so it is the whole message.
        data.addAll(DecodeUtils.shortToBin(BINCO_ID.toShort()).toList())
        data.addAll(toBin().toList())

        return data.toByteArray()
    }

    companion object {
        val BINCO_ID = 352
    }
}
