/*
 * Serializes a world stash sync reply. toBin writes the stash id, the item count, then each item's
 * own encoding in list order, and toMessage puts message id 276 in front as a short header.
 */
package com.belvofen.pzoprotocol.stash

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils
import com.belvofen.pzoprotocol.items.ItemBin

class SyncWorldStashResponseBin(val stashId: Int, val items: List<ItemBin>) : BincoInterface {
    override fun getBincoId(): Int = BINCO_ID


    override fun toBin(): ByteArray {
        val bincoData = mutableListOf<Byte>()

        DecodeUtils.intToBin(stashId).forEach { bincoData.add(it) }
        // The count tells a reader where the item bytes end. With no items, the body is just the
        // stash id and a zero count.
        DecodeUtils.intToBin(items.size).forEach { bincoData.add(it) }
        items.forEach { item ->
            item.toBin().forEach { bincoData.add(it) }
        }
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
        val BINCO_ID = 276
    }
}
