/*
 * Serializes one field number paired with an int; both are encoded by the same intToBin, so only
 * their order (field number first, then value) tells them apart on the wire, and toMessage adds a
 * short type-id header.
 */
package com.belvofen.pzoprotocol.states

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class IntFieldBin(val field: Int, val value: Int ) : BincoInterface {

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {

        val data: MutableList<Byte> = mutableListOf()

        DecodeUtils.intToBin(field).forEach { data.add(it) }
        DecodeUtils.intToBin(value).forEach { data.add(it) }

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
         * the other BincoInterface ids.
         */
        val BINCO_ID = 452
    }

}
