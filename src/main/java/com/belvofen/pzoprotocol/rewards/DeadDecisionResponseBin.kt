/*
 * Encodes the outcome of a death decision as one status byte and frames it with id 537 for
 * sending.
 */
package com.belvofen.pzoprotocol.rewards

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

enum class DeadDecisionResponseBin: BincoInterface {
    SUCCESS,
    TOO_EARLY,
    INVALID_STATE;

    companion object {
        val BINCO_ID = 537
    }

    override fun getBincoId() = BINCO_ID

    override fun toBin(): ByteArray {
        val data = mutableListOf<Byte>()
        when (this) {
            // Each code is the ordinal plus one: SUCCESS 1, TOO_EARLY 2, INVALID_STATE 3.
            // Reordering the entries leaves the bytes unchanged, because this mapping is spelled
            // out and does not use the ordinal.
            SUCCESS -> data.add(1)
            TOO_EARLY -> data.add(2)
            INVALID_STATE -> data.add(3)
            else -> throw Exception("Not found enum value")
        }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = mutableListOf<Byte>()
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach {
            data.add(it)
        }
        toBin().forEach {
            data.add(it)
        }
        return data.toByteArray()
    }
}
