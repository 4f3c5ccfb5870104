/*
 * Encodes a request that carries one npc id. toBin writes only that id, and toMessage prepends
 * message id 270 as a short header, so the body follows the header directly with no length field.
 */
package com.belvofen.pzoprotocol.stash

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class OpenStashRequestBin(val npcId: Int) : BincoInterface {
    override fun getBincoId(): Int = BINCO_ID


    override fun toBin(): ByteArray {
        val bincoData = mutableListOf<Byte>()

        DecodeUtils.intToBin(npcId).forEach { bincoData.add(it) }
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
        val BINCO_ID = 270
    }
}
