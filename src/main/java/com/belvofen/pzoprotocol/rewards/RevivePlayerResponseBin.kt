/*
 * Wire form of the six revive outcomes: toBin writes one byte per constant, numbered 1 to 6 in
 * declaration order, and toMessage puts message id 539 ahead of it.
 */
package com.belvofen.pzoprotocol.rewards

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

enum class RevivePlayerResponseBin : BincoInterface {
    SUCCESS,
    INVALID_TARGET,
    TARGET_NOT_WAITING,
    NO_MEDKITS,
    TOO_FAR,
    INVALID_STATE
    ;

    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()
        // Codes are fixed per constant rather than taken from ordinal, so reordering the constants
        // keeps each byte; INVALID_STATE, for example, stays 6.
        when (this) {
            SUCCESS -> data.add(1)
            INVALID_TARGET -> data.add(2)
            TARGET_NOT_WAITING -> data.add(3)
            NO_MEDKITS -> data.add(4)
            TOO_FAR -> data.add(5)
            INVALID_STATE -> data.add(6)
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

    companion object {
        val BINCO_ID = 539
    }
}
