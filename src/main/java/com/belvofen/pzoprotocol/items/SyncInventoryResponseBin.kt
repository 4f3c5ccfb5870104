/*
 * Frames an inventory reply under id 260: toBin copies InventoryBin's encoding unchanged, and
 * toMessage puts the id in front.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class SyncInventoryResponseBin(val inventory: InventoryBin): BincoInterface {

    companion object {
        val BINCO_ID = 260
    }

    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = mutableListOf<Byte>()

        inventory.toBin().forEach { data.add(it) }

        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = mutableListOf<Byte>()

        // 260 fits in a short, so the cast loses nothing.
        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        toBin().forEach { data.add(it) }

        return data.toByteArray()
    }
}
