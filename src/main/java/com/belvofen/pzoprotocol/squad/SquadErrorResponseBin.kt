/*
 * Serializes a squad error: toBin encodes the text through DecodeUtils.stringToBin, and toMessage
 * puts the id 326, converted to a short, in front of it.
 */
package com.belvofen.pzoprotocol.squad

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class SquadErrorResponseBin(
    val message : String
) : BincoInterface {
    /**
     * getBincoId and BINCO_ID both hold 326 and must be changed together, since toMessage reads
     * only BINCO_ID.
     */
    override fun getBincoId(): Int = 326

    override fun toBin(): ByteArray {
        val data = arrayListOf<Byte>()
        DecodeUtils.stringToBin(this.message).forEach { data.add(it) }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = arrayListOf<Byte>()
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        this.toBin().forEach { data.add(it) }
        return data.toByteArray()
    }

    companion object {
        val BINCO_ID = 326
    }
}
