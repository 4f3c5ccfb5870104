/*
 * Builds the wire bytes for a proximity chat message that carries only text: toBin encodes the
 * string alone, and toMessage prepends the message id.
 */
package com.belvofen.pzoprotocol.chat

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class BesideChatMessageRequestBin(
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

        // The id, 50, fits in a short, so narrowing it loses nothing, and it is written before the
        // payload.
        bytes.addAll(DecodeUtils.shortToBin(BINCO_ID.toShort()).toList())
        bytes.addAll(toBin().toList())

        return bytes.toByteArray()
    }

    companion object {
        val BINCO_ID = 50
    }
}
