/*
 * Encodes a request that names one world stash. toBin writes the stash id alone, and toMessage
 * places message id 274, narrowed to a short, in front of it.
 */
package com.belvofen.pzoprotocol.stash

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class OpenWorldStashRequestBin(val stashId: Int) : BincoInterface {
    override fun getBincoId(): Int = BINCO_ID


    override fun toBin(): ByteArray {
        val bincoData = mutableListOf<Byte>()

        DecodeUtils.intToBin(stashId).forEach { bincoData.add(it) }
        return bincoData.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val messageData = mutableListOf<Byte>()

        // 274 is below the largest short value, so toShort keeps it unchanged.
        val header = DecodeUtils.shortToBin(BINCO_ID.toShort())
        header.forEach { messageData.add(it) }
        toBin().forEach { messageData.add(it) }

        return messageData.toByteArray()
    }


    companion object {
        val BINCO_ID = 274
    }
}
