/*
 * Builds the wire bytes for a proximity chat message: toBin writes the map object id and then the
 * text, and toMessage prefixes that payload with id 51 as a short.
 */
package com.belvofen.pzoprotocol.chat

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class BesideChatMessageResponseBin(
    val mapObjectId: Int,
    val text: String
) : BincoInterface {
    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val bytes = arrayListOf<Byte>()

        // The integer comes first and the text second, so a decoder must read the fields in this
        // same order.
        bytes.addAll(DecodeUtils.intToBin(mapObjectId).toList())
        bytes.addAll(DecodeUtils.stringToBin(text).toList())

        return bytes.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val bytes = arrayListOf<Byte>()

        bytes.addAll(DecodeUtils.shortToBin(BINCO_ID.toShort()).toList())
        bytes.addAll(toBin().toList())

        return bytes.toByteArray()
    }

    companion object {
        val BINCO_ID = 51
    }
}
