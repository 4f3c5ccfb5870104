/*
 * Encodes a weapon id and a target type name under protocol id 602, outside the 260 to 265 range
 * the other item messages here use; toMessage writes the id before toBin's body.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class WeaponModifyRequestBin(
    val preWeaponId: Int,
    val targetTypeItem: String
)  : BincoInterface {
    companion object {
        val BINCO_ID = 602
    }
    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = mutableListOf<Byte>()

        // Order on the wire is preWeaponId, then targetTypeItem.
        DecodeUtils.intToBin(preWeaponId).forEach { data.add(it) }
        DecodeUtils.stringToBin(targetTypeItem).forEach { data.add(it) }

        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = mutableListOf<Byte>()

        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        toBin().forEach { data.add(it) }

        return data.toByteArray()
    }
}
