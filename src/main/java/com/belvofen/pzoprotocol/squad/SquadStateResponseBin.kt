/*
 * Serializes a squad state reply. toBin writes the leader id, a member count and each member id in
 * list order, and toMessage puts id 325 as a short header in front of that body.
 */
package com.belvofen.pzoprotocol.squad

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class SquadStateResponseBin(val leaderId: Int, val memberIds: MutableList<Int>) : BincoInterface {
    override fun getBincoId(): Int = BINCO_ID


    override fun toBin(): ByteArray {
        val bincoData = mutableListOf<Byte>()

        DecodeUtils.intToBin(leaderId).forEach { bincoData.add(it) }
        // The count comes before the ids so a reader knows how many follow. An empty list still
        // writes a zero count after the leader id.
        DecodeUtils.intToBin(memberIds.size).forEach { bincoData.add(it) }
        memberIds.forEach { memberId ->
            DecodeUtils.intToBin(memberId).forEach { bincoData.add(it) }
        }
        return bincoData.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val messageData = mutableListOf<Byte>()

        val header = DecodeUtils.shortToBin(BINCO_ID.toShort())
        header.forEach { messageData.add(it) }
        toBin().forEach { messageData.add(it) }

        return messageData.toByteArray()
    }


    companion object {
        val BINCO_ID = 325
    }
}
