package com.belvofen.pzoprotocol.events

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils.floatToBin
import com.belvofen.binco.DecodeUtils.intToBin
import com.belvofen.binco.DecodeUtils.shortToBin

/**
 *
 * @property bincoId Returns an int uniquely identifying the binco subtype
 * @property bin Returns a byte array with the binary data of the object
 * @property message Returns a byte array ready to be sent with bincoId as the two short bytes
 */
class VibrosInfoResponseBin(val iterations: Int, val ost: Int, val vibrostime: Float, val timeuron: Int): BincoInterface {
    companion object {
        val BINCO_ID: Int = 154
    }
    override fun getBincoId(): Int {
        return BINCO_ID
    }

    /**
     * The field order is the wire layout: iterations, ost, vibrostime, timeuron. Reordering,
     * inserting or retyping a field breaks any reader decoding id 154.
     */
    override fun toBin(): ByteArray {
        val bin: ArrayList<Byte> = ArrayList()
        intToBin(iterations).forEach { bin.add(it) }
        intToBin(ost).forEach { bin.add(it) }
        floatToBin(vibrostime).forEach { bin.add(it) }
        intToBin(timeuron).forEach { bin.add(it) }
        return bin.toByteArray()
    }

    /**
     * The id is written before the payload so the receiver can choose the decoder before reading
     * any fields.
     */
    override fun toMessage(): ByteArray {
        val msg: ArrayList<Byte> = ArrayList()
        shortToBin(BINCO_ID.toShort()).forEach { msg.add(it) }
        toBin().forEach { msg.add(it) }
        return msg.toByteArray()
    }
}
