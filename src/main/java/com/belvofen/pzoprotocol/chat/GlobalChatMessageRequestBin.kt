/*
 * Builds the wire bytes for a global chat message from the player: toBin encodes only the text,
 * and toMessage prefixes it with the message id.
 */
package com.belvofen.pzoprotocol.chat

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

/**
 * A global chat message transmitted from the player.
 * 52 - 0x34
 */
class GlobalChatMessageRequestBin(
    val text: String
) : BincoInterface {
    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val bytes = arrayListOf<Byte>()

        bytes.addAll(DecodeUtils.stringToBin(text).toList())

        return bytes.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val bytes = arrayListOf<Byte>()

        // The header is the id 52 narrowed to a short, and it is written before the payload from
        // toBin.
        bytes.addAll(DecodeUtils.shortToBin(BINCO_ID.toShort()).toList())
        bytes.addAll(toBin().toList())

        return bytes.toByteArray()
    }

    companion object {
        val BINCO_ID = 52
    }
}
