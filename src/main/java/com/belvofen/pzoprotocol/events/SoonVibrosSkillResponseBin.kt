package com.belvofen.pzoprotocol.events

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils.shortToBin

/**
 *
 * @property bincoId Returns an int uniquely identifying the binco subtype
 * @property bin Returns a byte array with the binary data of the object
 * @property message Returns a byte array ready to be sent with bincoId as the two short bytes
 */
class SoonVibrosSkillResponseBin: BincoInterface {
    /**
     * The payload is empty, so BINCO_ID alone identifies this message on the wire. It must stay
     * distinct from every other binco id and fit in a short.
     */
    companion object {
        val BINCO_ID: Int = 153
    }
    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val bin: ArrayList<Byte> = ArrayList()
        
        // With no fields, toMessage yields only the two id bytes.
        return bin.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val msg: ArrayList<Byte> = ArrayList()
        shortToBin(BINCO_ID.toShort()).forEach { msg.add(it) }
        toBin().forEach { msg.add(it) }
        return msg.toByteArray()
    }
}
