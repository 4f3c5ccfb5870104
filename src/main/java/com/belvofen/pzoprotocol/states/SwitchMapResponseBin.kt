/*
 * Encodes a switch-map reply whose payload is just the map id string in DecodeUtils' string form.
 * toMessage places the short type id 456 ahead of that payload.
 */
package com.belvofen.pzoprotocol.states

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class SwitchMapResponseBin(val idMap: String) : BincoInterface {

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val data: MutableList<Byte> = mutableListOf()

        DecodeUtils.stringToBin(idMap).forEach { data.add(it) }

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
        val BINCO_ID = 456
    }
}
