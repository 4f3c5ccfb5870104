/*
 * Encodes a synthesis outcome as one byte and frames it with type id 277 through toMessage, in the
 * same layout as the artifact charge response.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils.shortToBin

enum class ArtifactSynthesisResponseBin : BincoInterface {

    SUCCESS,
    FAIL;

    companion object {
        val BINCO_ID = 277
    }

    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = mutableListOf<Byte>()
        // SUCCESS maps to 0x01 and FAIL to 0x02, fixed codes that do not depend on declaration
        // order; FAIL.toMessage() gives the bytes of 277 followed by 0x02.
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
