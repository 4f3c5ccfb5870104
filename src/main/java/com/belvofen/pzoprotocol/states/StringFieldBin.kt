/*
 * Serializes one field number paired with a string. toBin writes the field number and then the
 * string in DecodeUtils' string encoding, and toMessage prepends this type's id as a short for the
 * reader.
 */
package com.belvofen.pzoprotocol.states

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class StringFieldBin(val field: Int, val value: String ) : BincoInterface {

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {

        val data: MutableList<Byte> = mutableListOf()

        DecodeUtils.intToBin(field).forEach { data.add(it) }
        DecodeUtils.stringToBin(value).forEach { data.add(it) }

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
        val BINCO_ID = 455
    }

}
