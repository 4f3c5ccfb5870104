/*
 * Encodes a workbench-restore result as a one-byte payload, then toMessage places the
 * short-encoded id 605 in front, so a full message is the header plus that byte.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

enum class WorkbenchRestoreResponseBin : BincoInterface {
    SUCCESS,
    FAIL;

    companion object {
        val BINCO_ID = 605
    }

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val bb = mutableListOf<Byte>()

        when (this) {
            // Codes are 1 for SUCCESS and 2 for FAIL, so zero is never written.
            SUCCESS -> bb.add(1)
            FAIL -> bb.add(2)
            else -> throw Exception("Not found enum value")
        }

        return bb.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val bb = mutableListOf<Byte>()

        // Keep 605 equal to BINCO_ID; nothing in the code ties the two together.
        DecodeUtils.shortToBin(605).forEach {
            bb.add(it)
        }

        toBin().forEach {
            bb.add(it)
        }

        return bb.toByteArray()
    }
}
