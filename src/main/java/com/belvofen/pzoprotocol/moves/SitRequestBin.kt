/*
 * Builds the sit request message, which has no fields. toBin returns an empty array, so toMessage
 * yields only the short-encoded message id 309.
 */
package com.belvofen.pzoprotocol.moves

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class SitRequestBin() : BincoInterface {
    companion object {
           val BINCO_ID : Int = 309
    }
    override fun getBincoId(): Int = BINCO_ID
    
    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()
        return data.toByteArray()
    }
    
    override fun toMessage(): ByteArray {
        val data = ArrayList<Byte>()
        // Narrowing 309 to Short keeps its value, because it lies within the Short range.
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        toBin().forEach { data.add(it) }
        return data.toByteArray()
    }
}
