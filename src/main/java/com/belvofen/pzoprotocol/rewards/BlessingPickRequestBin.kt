/*
 * Serializes a blessing pick request as roundId and then slot, each written with
 * DecodeUtils.intToBin. toMessage puts id 530 in front of that payload. The order of the calls in
 * toBin is the wire order, so swapping them changes the format.
 */
package com.belvofen.pzoprotocol.rewards

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class BlessingPickRequestBin(
    val roundId: Int,
    val slot: Int
): BincoInterface {
    companion object {
        val BINCO_ID = 530
    }

    override fun getBincoId() = BINCO_ID

    override fun toBin(): ByteArray {
        val data = mutableListOf<Byte>()
        DecodeUtils.intToBin(roundId).forEach {
            data.add(it)
        }
        DecodeUtils.intToBin(slot).forEach {
            data.add(it)
        }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = mutableListOf<Byte>()
        // toShort keeps 530 as it is, since the value fits in a Short.
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach {
            data.add(it)
        }
        toBin().forEach {
            data.add(it)
        }
        return data.toByteArray()
    }
}
