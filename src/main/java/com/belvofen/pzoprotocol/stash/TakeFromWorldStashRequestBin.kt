/*
 * Encodes a take request aimed at a world stash. toBin writes the stash id and then the item id,
 * and toMessage prepends message id 275 as a short header.
 */
package com.belvofen.pzoprotocol.stash

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class TakeFromWorldStashRequestBin(val stashId: Int, val itemId: Int) : BincoInterface {
    override fun getBincoId(): Int = BINCO_ID


    override fun toBin(): ByteArray {
        val bincoData = mutableListOf<Byte>()

        DecodeUtils.intToBin(stashId).forEach { bincoData.add(it) }

        // The item id must stay after the stash id. The body has no tags, so a reader tells the
        // two ints apart by position alone.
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
        val BINCO_ID = 275
    }
}
