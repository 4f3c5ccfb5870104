/*
 * Serializes a drop reply as a count-prefixed list of item ids. toMessage adds the short-encoded
 * BINCO_ID 253 in front of that body.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class DropItemResponseBin(

  val itemsId: List<Int>,

  ) : BincoInterface {
  companion object {
    val BINCO_ID = 253
  }

  override fun getBincoId(): Int {
    return BINCO_ID
  }

  override fun toBin(): ByteArray {
    var data = mutableListOf<Byte>()


    // The count goes first so a reader knows how many ints follow. An empty list yields only the
    // count.
    DecodeUtils.intToBin(itemsId.size).forEach { item ->
      data.add(item)
    }

    // Each id is appended in list order, using the same int encoding as the count.
    itemsId.forEach { item ->
      DecodeUtils.intToBin(item).forEach { item ->
        data.add(item)
      }
    }

    return data.toByteArray()
  }

  override fun toMessage(): ByteArray {
    val data = mutableListOf<Byte>()

    DecodeUtils.shortToBin(bincoId.toShort()).forEach { item ->
      data.add(item)
    }

    toBin().forEach { item ->
      data.add(item)
    }


    return data.toByteArray()
  }
}
