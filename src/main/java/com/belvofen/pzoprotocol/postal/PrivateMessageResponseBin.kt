/*
 * Serializes a list of private messages. The outer toBin writes the message count, then each
 * MessageBin's own toBin, and toMessage puts id 353 from shortToBin in front of that body. Each
 * entry holds a sender string followed by a counted list of history strings.
 */
package com.belvofen.pzoprotocol.postal

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class PrivateMessageResponseBin(val messages: List<MessageBin>) : BincoInterface {
    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()

        data.addAll(DecodeUtils.intToBin(messages.size).toList())
        // Entries are written with toBin, not toMessage, so no per-entry 354 header appears inside
        // the list; an empty list yields just the count.
        messages.forEach { data.addAll(it.toBin().toList()) }

        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = ArrayList<Byte>()

        data.addAll(DecodeUtils.shortToBin(BINCO_ID.toShort()).toList())
        data.addAll(toBin().toList())

        return data.toByteArray()
    }

    class MessageBin(val from: String, val history: List<String>) : BincoInterface {
        override fun getBincoId(): Int {
            return BINCO_ID
        }

        override fun toBin(): ByteArray {
            val data = ArrayList<Byte>()

            data.addAll(DecodeUtils.stringToBin(from).toList())
            // Example: from "a" with history ["x","y"] writes string a, count 2, string x, string
            // y.
            data.addAll(DecodeUtils.intToBin(history.size).toList())
            history.forEach { data.addAll(DecodeUtils.stringToBin(it).toList()) }

            return data.toByteArray()
        }

        override fun toMessage(): ByteArray {
            val data = ArrayList<Byte>()

            data.addAll(DecodeUtils.shortToBin(BINCO_ID.toShort()).toList())
            data.addAll(toBin().toList())

            return data.toByteArray()
        }

        companion object {
            val BINCO_ID = 354
        }
    }

    companion object {
        val BINCO_ID = 353
    }
}
