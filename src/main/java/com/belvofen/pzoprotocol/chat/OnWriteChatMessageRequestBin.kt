/*
 * Builds a message with no fields that signals the start of chat typing, so toBin returns an empty
 * array and toMessage is only the id header.
 */
package com.belvofen.pzoprotocol.chat

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

/**
 * Request the player to start writing a text chat message.
 * 55 - 0x37
 */
class OnWriteChatMessageRequestBin() : BincoInterface {
    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val bytes = arrayListOf<Byte>()


        // With an empty payload, the whole message is the id 55 written as a short.
        return bytes.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val bytes = arrayListOf<Byte>()

        bytes.addAll(DecodeUtils.shortToBin(BINCO_ID.toShort()).toList())
        bytes.addAll(toBin().toList())

        return bytes.toByteArray()
    }

    companion object {
        val BINCO_ID = 55
    }
}
