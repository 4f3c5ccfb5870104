/*
 * Serializes a delete-mail result. toBin turns the constant into a single code byte, and toMessage
 * puts the message id 372, as a short, in front of it.
 */
package com.belvofen.pzoprotocol.postal

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

enum class DeleteMailResponseBin : BincoInterface {
    SUCCESS , 
    NOT_FOUND;
    companion object {
           val BINCO_ID : Int = 372
    }
    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()
        // SUCCESS writes 1 and NOT_FOUND writes 2, not their ordinals 0 and 1. A constant added
        // without its own branch makes toBin throw.
        when (this) {
            DeleteMailResponseBin.SUCCESS -> data.add(1.toByte())
            DeleteMailResponseBin.NOT_FOUND -> data.add(2.toByte())
            else -> throw Exception("Not found enum value")
        }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = ArrayList<Byte>()
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        toBin().forEach { data.add(it) }
        return data.toByteArray()
    }
}
