/*
 * Builds the wire bytes for a global chat message: toBin writes the sender name and then the
 * message text, and toMessage prefixes that payload with id 53 as a short.
 */
package com.belvofen.pzoprotocol.chat

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class GlobalChatMessageResponseBin(
    val name: String,
    val message: String
) : BincoInterface {
    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val bytes = arrayListOf<Byte>()

        // The two strings sit back to back, so a decoder reads the name before the message.
        bytes.addAll(DecodeUtils.stringToBin(name).toList())
        bytes.addAll(DecodeUtils.stringToBin(message).toList())

        return bytes.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val bytes = arrayListOf<Byte>()

        bytes.addAll(DecodeUtils.shortToBin(BINCO_ID.toShort()).toList())
        bytes.addAll(toBin().toList())

        return bytes.toByteArray()
    }

    companion object {
        val BINCO_ID = 53
    }
}
