/*
 * Builds the wire bytes that tell a player another player began typing: toBin writes only the
 * integer id, and toMessage prefixes it with message id 56 as a short.
 */
package com.belvofen.pzoprotocol.chat

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

/**
 * Notify player that another player started writing a text chat message.
 * 56 - 0x38
 */
class OnWriteChatMessageResponseBin(
    val id: Int
) : BincoInterface {
    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val bytes = arrayListOf<Byte>()

        // This field is separate from BINCO_ID, which goes only in the header.
        bytes.addAll(DecodeUtils.intToBin(id).toList())

        return bytes.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val bytes = arrayListOf<Byte>()

        bytes.addAll(DecodeUtils.shortToBin(BINCO_ID.toShort()).toList())
        bytes.addAll(toBin().toList())

        return bytes.toByteArray()
    }

    companion object {
        val BINCO_ID = 56
    }
}
