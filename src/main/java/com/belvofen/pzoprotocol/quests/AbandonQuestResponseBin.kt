/*
 * Encodes an abandon-quest outcome as one code byte after the short id 365, so toMessage for
 * SUCCESS is shortToBin(365) followed by byte 1.
 */
package com.belvofen.pzoprotocol.quests

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

enum class AbandonQuestResponseBin : BincoInterface {
    SUCCESS,
    NOT_ACTIVE,
    CANNOT_ABANDON;

    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()

        // Codes are fixed literals 1 to 3, not ordinals, so reordering the constants keeps the
        // wire values unchanged.
        when (this) {
            SUCCESS -> data.add(1)
            NOT_ACTIVE -> data.add(2)
            CANNOT_ABANDON -> data.add(3)
            else -> throw Exception("Not found enum value")
        }

        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = ArrayList<Byte>()

        data.addAll(DecodeUtils.shortToBin(BINCO_ID.toShort()).toList())
        data.addAll(toBin().toList())

        return data.toByteArray()
    }

    companion object {
        val BINCO_ID = 365
    }
}
