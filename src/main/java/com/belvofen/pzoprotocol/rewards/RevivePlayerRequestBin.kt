/*
 * Serializes a revive request naming one target player; toMessage puts the short message id ahead
 * of the body from toBin.
 */
package com.belvofen.pzoprotocol.rewards

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class RevivePlayerRequestBin(
    val targetPlayerId: Int
) : BincoInterface {

    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()
        DecodeUtils.intToBin(targetPlayerId).forEach { data.add(it) }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = ArrayList<Byte>()
        // 538 lies within the short range, so toShort keeps the id unchanged.
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        toBin().forEach { data.add(it) }
        return data.toByteArray()
    }

    companion object {
        val BINCO_ID = 538
    }
}
