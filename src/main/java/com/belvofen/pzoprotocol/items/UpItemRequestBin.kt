/*
 * Encodes a request naming one map object by integer under protocol id 262; the body is that
 * integer alone, and toMessage prepends the id so a reader can pick the decoder before the
 * payload.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class UpItemRequestBin(val targetMapObject: Int) : BincoInterface {

    companion object {
        val BINCO_ID = 262
    }

    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = mutableListOf<Byte>()

        DecodeUtils.intToBin(targetMapObject).forEach { data.add(it) }

        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = mutableListOf<Byte>()

        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        toBin().forEach { data.add(it) }

        return data.toByteArray()
    }
}
