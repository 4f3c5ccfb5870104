package com.belvofen.pzoprotocol.events

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class SoonVibrosResponseBin() : BincoInterface {
    companion object {
        val BINCO_ID = 152
    }

    override fun getBincoId(): Int = BINCO_ID
    /**
     * There are no fields, so the payload is always an empty array.
     */
    override fun toBin(): ByteArray {
        val out: MutableList<Byte> = mutableListOf()
        return out.toByteArray()
    }

    /**
     * Because toBin is empty, the whole message is just the short encoding of id 152.
     */
    override fun toMessage(): ByteArray {
        val out: MutableList<Byte> = mutableListOf()
        (DecodeUtils.shortToBin(BINCO_ID.toShort())).forEach { out.add(it) }
        toBin().forEach { out.add(it) }
        return out.toByteArray()
    }
}
