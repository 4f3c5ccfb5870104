/*
 * Serializes leaving a squad as a message with id 324 and no payload.
 */
package com.belvofen.pzoprotocol.squad

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class SquadLeaveRequestBin : BincoInterface {

    override fun getBincoId(): Int = 324

    /**
     * Returns an empty array, so toMessage produces only the id header.
     */
    override fun toBin(): ByteArray {
        val data = arrayListOf<Byte>()
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = arrayListOf<Byte>()
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        this.toBin().forEach { data.add(it) }
        return data.toByteArray()
    }

    companion object {
        val BINCO_ID = 324
    }
}
