/*
 * Encodes an artifact charge outcome as a one-byte payload; toMessage puts the type id from
 * BINCO_ID in front so the payload can be routed.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils.shortToBin

enum class ArtifactChargeResponseBin : BincoInterface {

    SUCCESS,
    FAIL;

    companion object {
        val BINCO_ID = 279
    }

    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = mutableListOf<Byte>()
        // Codes start at 1 rather than at the ordinal, so reordering the constants leaves the wire
        // values unchanged; FAIL.toMessage() gives the bytes of 279 followed by 0x02.
        when (this) {
            SUCCESS -> {
                data.add(0x01)
            }
            FAIL -> {
                data.add(0x02)
            }
            else -> throw Exception("Not found enum value")
        }

        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = mutableListOf<Byte>()
        shortToBin(BINCO_ID.toShort()).forEach {
            data.add(it)
        }
        toBin().forEach {
            data.add(it)
        }
        return data.toByteArray()
    }
}
