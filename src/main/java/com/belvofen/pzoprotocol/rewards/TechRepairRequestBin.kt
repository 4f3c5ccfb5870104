/*
 * Serializes a repair request whose body is repairType encoded by intToBin; toMessage prefixes
 * message id 534 as a short.
 */
package com.belvofen.pzoprotocol.rewards

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class TechRepairRequestBin(
    val repairType: Int
) : BincoInterface {

    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = ArrayList<Byte>()
        // The value is written as given, so codes other than TechRepairRequest.WEAPON or ARMOR
        // pass through unchecked.
        DecodeUtils.intToBin(repairType).forEach { data.add(it) }
        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = ArrayList<Byte>()
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        toBin().forEach { data.add(it) }
        return data.toByteArray()
    }

    companion object {
        val BINCO_ID = 534
    }
}
