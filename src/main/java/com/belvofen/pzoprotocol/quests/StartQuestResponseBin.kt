/*
 * Encodes the result of starting a quest as a single status byte. toMessage frames it by putting
 * id 363, encoded with DecodeUtils.shortToBin, in front of that byte.
 */
package com.belvofen.pzoprotocol.quests

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

enum class StartQuestResponseBin(): BincoInterface {
    SUCCESS,
    QUEST_ALREADY_EXIST,
    CANT_TAKE;

    companion object {
        val BINCO_ID = 363
    }

    override fun getBincoId() = BINCO_ID

    override fun toBin(): ByteArray {
        val data = mutableListOf<Byte>()
        when (this) {
            // Codes start at 1, not at the ordinal, so SUCCESS is 1, QUEST_ALREADY_EXIST 2 and
            // CANT_TAKE 3. A decoder must map them back in that order.
            SUCCESS -> data.add(1)
            QUEST_ALREADY_EXIST -> data.add(2)
            CANT_TAKE -> data.add(3)
            else -> throw Exception("Not found enum value")
        }

        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = mutableListOf<Byte>()
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach {
            data.add(it)
        }

        toBin().forEach {
            data.add(it)
        }

        return data.toByteArray()
    }
}
