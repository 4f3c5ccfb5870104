/*
 * Encodes a request to start one quest: toBin writes only questId through intToBin, and toMessage
 * puts id 362 from shortToBin in front of it.
 */
package com.belvofen.pzoprotocol.quests

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class StartQuestRequestBin(val questId: Int) : BincoInterface {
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

        // The end and abandon requests share this layout, so only this id tells them apart.
        data.addAll(DecodeUtils.shortToBin(BINCO_ID.toShort()).toList())
        data.addAll(toBin().toList())

        return data.toByteArray()
    }

    companion object {
        val BINCO_ID = 362
    }
}
