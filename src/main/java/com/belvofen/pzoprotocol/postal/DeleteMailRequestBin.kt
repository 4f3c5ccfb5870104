/*
 * Encodes a delete-mail request. toBin writes mailId as an int through DecodeUtils, and toMessage
 * places the message id 371, narrowed to a short, ahead of it.
 */
package com.belvofen.pzoprotocol.postal

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class DeleteMailRequestBin(
        val mailId: Int
): BincoInterface {
    companion object {
           val BINCO_ID : Int = 371
    }
    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()
        DecodeUtils.intToBin(mailId).forEach { data.add(it) }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = ArrayList<Byte>()
        // The whole message is this id header followed by the single mailId int.
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        toBin().forEach { data.add(it) }
        return data.toByteArray()
    }
}
