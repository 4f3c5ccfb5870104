/*
 * Serializes a level reward claim result as code, the claimed count and each claimed int, all
 * written with DecodeUtils.intToBin. toMessage puts id 533 in front of this payload.
 */
package com.belvofen.pzoprotocol.rewards

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class LevelRewardClaimResponseBin(
    val code: Int,
    val claimed: List<Int>
): BincoInterface {
    companion object {
        val BINCO_ID = 533
    }

    override fun getBincoId() = BINCO_ID

    override fun toBin(): ByteArray {
        val data = mutableListOf<Byte>()
        DecodeUtils.intToBin(code).forEach {
            data.add(it)
        }
        // The count tells a reader how many ints follow. For claimed [4] the payload is code, 1,
        // 4. An empty list ends after the count 0.
        DecodeUtils.intToBin(claimed.size).forEach {
            data.add(it)
        }
        claimed.forEach { claim ->
            DecodeUtils.intToBin(claim).forEach {
                data.add(it)
            }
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
