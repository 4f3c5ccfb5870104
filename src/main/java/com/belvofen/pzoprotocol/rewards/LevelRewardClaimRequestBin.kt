/*
 * Serializes a level reward claim as the index int from DecodeUtils.intToBin. toMessage prefixes
 * it with id 532, encoded with shortToBin.
 */
package com.belvofen.pzoprotocol.rewards

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class LevelRewardClaimRequestBin(
    val index: Int
): BincoInterface {
    companion object {
        val BINCO_ID = 532
    }

    override fun getBincoId() = BINCO_ID

    override fun toBin(): ByteArray {
        val data = mutableListOf<Byte>()
        DecodeUtils.intToBin(index).forEach {
            data.add(it)
        }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = mutableListOf<Byte>()
        // The id goes first and the payload second. toMessage builds its payload by calling toBin,
        // so any change to toBin carries into the framed message.
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach {
            data.add(it)
        }
        toBin().forEach {
            data.add(it)
        }
        return data.toByteArray()
    }
}
