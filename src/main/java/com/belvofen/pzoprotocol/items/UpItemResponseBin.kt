/*
 * Encodes an item description under protocol id 263, which toMessage writes ahead of the body
 * toBin builds.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class UpItemResponseBin(
    val id: Int,
    val typeItem: String,
    val count: Int,
    val bullets: Int
) : BincoInterface {
    companion object {
        val BINCO_ID = 263
    }
    override fun getBincoId(): Int = BINCO_ID

    override fun toBin(): ByteArray {
        val data = mutableListOf<Byte>()

        // Wire order is id, typeItem, count, bullets; a reader must decode in exactly this
        // sequence, as typeItem's encoded length varies with the text.
        DecodeUtils.intToBin(id).forEach { data.add(it) }
        DecodeUtils.stringToBin(typeItem).forEach { data.add(it) }
        DecodeUtils.intToBin(count).forEach { data.add(it) }
        DecodeUtils.intToBin(bullets).forEach { data.add(it) }

        return data.toByteArray()
    }

    override fun toMessage(): ByteArray {
        val data = mutableListOf<Byte>()

        DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
        toBin().forEach { data.add(it) }

        return data.toByteArray()
    }
}
