/*
 * Serializes a death decision as the single action int from DecodeUtils.intToBin. toMessage puts
 * id 536, encoded with shortToBin, in front of it.
 */
package com.belvofen.pzoprotocol.rewards

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class DeadDecisionRequestBin(
    val action: Int
): BincoInterface {
    companion object {
        val BINCO_ID = 536
    }

    override fun getBincoId() = BINCO_ID

    override fun toBin(): ByteArray {
        val data = mutableListOf<Byte>()
        // action is written as given and is not checked against the DeadDecisionRequest constants.
        DecodeUtils.intToBin(action).forEach {
            data.add(it)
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
