/*
 * Encodes a weapon change outcome under protocol id 603 as a one-byte body, which toMessage places
 * after the id.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

enum class WeaponModifyResponseBin: BincoInterface {
    SUCCESS, FAIL
    ;

    companion object {
        val BINCO_ID = 603
    }
    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = mutableListOf<Byte>()

        // SUCCESS maps to 1 and FAIL to 2, not to their ordinals 0 and 1, so a decoder must use
        // these codes.
        when(this) {
            SUCCESS -> data.add(1)
            FAIL -> data.add(2)
            else -> { throw Exception("Not found enum value") }
        }

        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = mutableListOf<Byte>()

        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        toBin().forEach { data.add(it) }

        return data.toByteArray()
    }
}
