/*
 * Encodes a request to finish one quest: toBin writes only questId through intToBin, and toMessage
 * puts id 360 from shortToBin in front of it.
 */
package com.belvofen.pzoprotocol.quests

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class EndQuestRequestBin(val questId: Int) : BincoInterface {
    override fun getBincoId(): Int {
        return BINCO_ID
    }

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()

        data.addAll(DecodeUtils.intToBin(questId).toList())

        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = ArrayList<Byte>()

        // The id comes first, then questId, and no length field is written.
        data.addAll(DecodeUtils.shortToBin(BINCO_ID.toShort()).toList())
        data.addAll(toBin().toList())

        return data.toByteArray()
    }

    companion object {
        val BINCO_ID = 360
    }
}
