/*
 * Wire form of the four repair outcomes: toBin emits a single byte, 1 for SUCCESS through 4 for
 * NOT_NEEDED, and toMessage sends message id 535 before it.
 */
package com.belvofen.pzoprotocol.rewards

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

enum class TechRepairResponseBin : BincoInterface {
    SUCCESS,
    NO_MONEY,
    NO_TARGET,
    NOT_NEEDED
    ;

    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()
        when (this) {
            SUCCESS -> data.add(1)
            NO_MONEY -> data.add(2)
            NO_TARGET -> data.add(3)
            NOT_NEEDED -> data.add(4)
            else -> throw Exception("Not found enum value")
        }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = ArrayList<Byte>()
        // Frame order is id then body; for NO_TARGET that is the short form of 535 followed by the
        // byte 3.
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        toBin().forEach { data.add(it) }
        return data.toByteArray()
    }

    companion object {
        val BINCO_ID = 535
    }
}
