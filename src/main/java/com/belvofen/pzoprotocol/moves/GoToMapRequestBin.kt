/*
 * Builds the go-to-map request, which has no fields, so the message is only the id 304 encoded as
 * a short.
 */
package com.belvofen.pzoprotocol.moves

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class GoToMapRequestBin : BincoInterface {
    companion object {
        val BINCO_ID = 304
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val bb = mutableListOf<Byte>()

        return bb.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val bb = mutableListOf<Byte>()

        // Header literal 304 repeats BINCO_ID and has to be updated together with it.
        DecodeUtils.shortToBin(304).forEach {
            bb.add(it)
        }

        toBin().forEach {
            bb.add(it)
        }

        return bb.toByteArray()
    }
}
