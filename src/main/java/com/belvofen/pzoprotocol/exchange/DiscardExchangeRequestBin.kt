package com.belvofen.pzoprotocol.exchange

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils.intToBin
import com.belvofen.binco.DecodeUtils.shortToBin

/**
 *
 * @property bincoId Returns an int uniquely identifying the binco subtype
 * @property bin Returns a byte array with the binary data of the object
 * @property message Returns a byte array ready to be sent with bincoId as the two short bytes
 */
class DiscardExchangeRequestBin(val id: Int): BincoInterface {
    companion object {
        val BINCO_ID: Int = 200
    }
    override fun getBincoId(): Int {
        return BINCO_ID
    }

    /**
     * The payload is just the id as intToBin encodes it. The message is therefore the two short
     * bytes of 200 followed by these bytes.
     */
    override fun toBin(): ByteArray {
        val bin: ArrayList<Byte> = ArrayList()
        intToBin(id).forEach { bin.add(it) }
        return bin.toByteArray()
    }

    /**
     * toShort() keeps 200 intact. An id above 32767 would wrap to a negative short.
     */
    override fun toMessage(): ByteArray {
        val msg: ArrayList<Byte> = ArrayList()
        shortToBin(BINCO_ID.toShort()).forEach { msg.add(it) }
        toBin().forEach { msg.add(it) }
        return msg.toByteArray()
    }
}
