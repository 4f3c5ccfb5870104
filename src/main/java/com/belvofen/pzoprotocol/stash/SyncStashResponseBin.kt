/*
 * Serializes a stash sync reply. toBin writes the item count, then each item's own toBin bytes in
 * list order, then maxSlots, and toMessage prefixes all of that with message id 273 as a short
 * header.
 */
package com.belvofen.pzoprotocol.stash

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils
import com.belvofen.pzoprotocol.items.ItemBin

class SyncStashResponseBin(
    val items: List<ItemBin>,
    val maxSlots: Int
) : BincoInterface {
    override fun getBincoId(): Int = BINCO_ID


    override fun toBin(): ByteArray {
        val bincoData = mutableListOf<Byte>()

        DecodeUtils.intToBin(items.size).forEach { bincoData.add(it) }
        items.forEach { item ->
            item.toBin().forEach { bincoData.add(it) }
        }

        // maxSlots comes after the items, so a reader must consume every counted item before it
        // reaches this value.
        DecodeUtils.intToBin(maxSlots).forEach { bincoData.add(it) }
        return bincoData.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val messageData = mutableListOf<Byte>()

        val header = DecodeUtils.shortToBin(BINCO_ID.toShort())
        header.forEach { messageData.add(it) }
        toBin().forEach { messageData.add(it) }

        return messageData.toByteArray()
    }


    companion object {
        val BINCO_ID = 273
    }
}
