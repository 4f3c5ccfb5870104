/*
 * Serializes a claim-mail result as a message. toBin maps each enum constant to a one-byte code,
 * and toMessage puts the short-encoded message id 370 in front of that byte.
 */
package com.belvofen.pzoprotocol.postal

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

enum class ClaimMailResponseBin : BincoInterface {
    SUCCESS , 
    NOT_FOUND , 
    NO_SPACE , 
    ALREADY_CLAIMED , 
    NOTHING_TO_CLAIM;
    companion object {
           val BINCO_ID : Int = 370
    }
    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()
        // The codes are written out explicitly and start at 1, so each one equals its ordinal plus
        // 1: NO_SPACE, with ordinal 2, writes 3. Reordering the constants leaves the written codes
        // unchanged, but a new constant added without its own branch makes toBin throw.
        when (this) {
            ClaimMailResponseBin.SUCCESS -> data.add(1.toByte())
            ClaimMailResponseBin.NOT_FOUND -> data.add(2.toByte())
            ClaimMailResponseBin.NO_SPACE -> data.add(3.toByte())
            ClaimMailResponseBin.ALREADY_CLAIMED -> data.add(4.toByte())
            ClaimMailResponseBin.NOTHING_TO_CLAIM -> data.add(5.toByte())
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
