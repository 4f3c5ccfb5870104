/*
 * Encodes a field-sync reply as object id, nonce, field count and then each field. Every field
 * goes through its own toMessage, so each one keeps its type-id header and a reader can tell the
 * field types apart.
 */
package com.belvofen.pzoprotocol.states

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class SyncFieldsResponseBin( val id: Int, val nonce: Int, val fields: List<BincoInterface>) : BincoInterface {

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val data: MutableList<Byte> = mutableListOf()

        DecodeUtils.intToBin(id).forEach { data.add(it) }

        DecodeUtils.intToBin(nonce).forEach { data.add(it) }
        // A reader needs this count to know how many headed field messages to read. For example,
        // two StringFieldBin entries produce a count of 2 followed by two messages that each start
        // with 455.
        DecodeUtils.intToBin(fields.size).forEach { data.add(it) }

        fields.forEach { bincoInterface ->
            bincoInterface.toMessage().forEach { data.add(it) }
        }

        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data: MutableList<Byte> = mutableListOf()

        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }

        toBin().forEach { data.add(it) }

        return data.toByteArray()
    }

    companion object {
        /**
         * Narrowed to a short in toMessage, so it must stay within short range and distinct from
         * the other ids.
         */
        val BINCO_ID = 457
    }
}
