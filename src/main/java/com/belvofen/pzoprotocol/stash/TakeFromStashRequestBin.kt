/*
 * Encodes a take request. toBin writes only the item id, and toMessage prepends message id 272 as
 * a short header with no length field.
 */
package com.belvofen.pzoprotocol.stash

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class TakeFromStashRequestBin(val itemId: Int) : BincoInterface {
    override fun getBincoId(): Int = BINCO_ID


    override fun toBin(): ByteArray {
        val bincoData = mutableListOf<Byte>()

        // The put request uses this same single-field layout, so only the header id (272 here, 271
        // there) tells the two apart.
        DecodeUtils.intToBin(itemId).forEach { bincoData.add(it) }
        return bincoData.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val messageData = mutableListOf<Byte>()

        val header = DecodeUtils.shortToBin(BINCO_ID.toShort())
        header.forEach { messageData.add(it) }
        toBin().forEach { messageData.add(it) }

        return messageData.toByteArray()
    }


    companion object {
        val BINCO_ID = 272
    }
}
