/*
 * Serializes a blessing pick result as code, chosenSlot, the reward count and then each reward,
 * all written with DecodeUtils.intToBin. toMessage puts id 531 in front of this payload.
 */
package com.belvofen.pzoprotocol.rewards

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class BlessingPickResponseBin(
    val code: Int,
    val chosenSlot: Int,
    val rewards: List<Int>
): BincoInterface {
    companion object {
        val BINCO_ID = 531
    }

    override fun getBincoId() = BINCO_ID

    override fun toBin(): ByteArray {
        val data = mutableListOf<Byte>()
        DecodeUtils.intToBin(code).forEach {
            data.add(it)
        }
        DecodeUtils.intToBin(chosenSlot).forEach {
            data.add(it)
        }
        // The count comes before the list so a reader knows how many reward ints follow. An empty
        // list writes only the count 0. For rewards [7, 9] the payload is code, chosenSlot, 2, 7,
        // 9.
        DecodeUtils.intToBin(rewards.size).forEach {
            data.add(it)
        }
        rewards.forEach { reward ->
            DecodeUtils.intToBin(reward).forEach {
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
