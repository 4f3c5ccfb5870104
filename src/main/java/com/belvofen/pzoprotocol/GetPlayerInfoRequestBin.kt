/*
 * Builds the request that asks for a player's info under type tag 512. toBin writes only targetId,
 * and toMessage prefixes it with the tag as a short.
 */
package com.belvofen.pzoprotocol

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils.intToBin
import com.belvofen.binco.DecodeUtils.shortToBin

class GetPlayerInfoRequestBin(val targetId: Int) : BincoInterface {

    companion object { val BINCO_ID = 512 }

    override fun getBincoId() = 512

    override fun toBin(): ByteArray {
        val binData = arrayListOf<Byte>()
        intToBin(targetId).forEach { binData.add(it) }
        return binData.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val binData = arrayListOf<Byte>()
        // 512 is within Short's range, so the header keeps that exact value.
        shortToBin(BINCO_ID.toShort()).forEach { binData.add(it) }
        toBin().forEach { binData.add(it) }
        return binData.toByteArray()
    }
}
