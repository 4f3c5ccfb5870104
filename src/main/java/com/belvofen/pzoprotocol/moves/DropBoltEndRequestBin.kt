/*
 * Builds the drop-bolt-end request, carrying no fields; toBin is empty and toMessage consists
 * solely of the short-encoded id 303.
 */
package com.belvofen.pzoprotocol.moves

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class DropBoltEndRequestBin : BincoInterface {
    companion object {
        val BINCO_ID = 303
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

        // The literal duplicates BINCO_ID; changing only one makes header and getBincoId disagree.
        DecodeUtils.shortToBin(303).forEach {
            bb.add(it)
        }

        toBin().forEach {
            bb.add(it)
        }

        return bb.toByteArray()
    }
}
