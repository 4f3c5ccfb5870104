/*
 * Encodes a claim-mail request whose only field is mailId. toBin writes mailId as an int, and
 * toMessage puts the short-encoded message id 369 in front of it.
 */
package com.belvofen.pzoprotocol.postal

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class ClaimMailRequestBin(
        val mailId: Int
): BincoInterface {
    companion object {
           val BINCO_ID : Int = 369
    }
    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()
        DecodeUtils.intToBin(mailId).forEach { data.add(it) }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = ArrayList<Byte>()
        // The header comes before the body here, as in the other Bin classes shown, so a reader
        // meets the id first.
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        toBin().forEach { data.add(it) }
        return data.toByteArray()
    }
}
