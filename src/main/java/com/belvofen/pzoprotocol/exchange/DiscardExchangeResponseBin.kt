package com.belvofen.pzoprotocol.exchange

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils.shortToBin

/**
 *
 * @property bincoId Returns an int uniquely identifying the binco subtype
 * @property bin Returns a byte array with the binary data of the object
 * @property message Returns a byte array ready to be sent with bincoId as the two short bytes
 */
class DiscardExchangeResponseBin: BincoInterface {
    companion object {
        val BINCO_ID: Int = 201
    }
    override fun getBincoId(): Int {
        return BINCO_ID
    }

    /**
     * The payload is empty, so the message is only the two short bytes of 201. The receiver
     * recognises this response by its id alone.
     */
    override fun toBin(): ByteArray {
        val bin: ArrayList<Byte> = ArrayList()
        
        return bin.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val msg: ArrayList<Byte> = ArrayList()
        shortToBin(BINCO_ID.toShort()).forEach { msg.add(it) }
        toBin().forEach { msg.add(it) }
        return msg.toByteArray()
    }
}
