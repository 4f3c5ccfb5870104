/*
 * Wraps one item id as a drop request. toBin writes the id with intToBin, and toMessage puts the
 * short-encoded BINCO_ID 252 in front of that body.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class DropItemRequestBin(

  val itemId: Int,

  ) : BincoInterface {
  companion object {
    val BINCO_ID = 252
  }

  override fun getBincoId(): Int {
    return BINCO_ID
  }

  override fun toBin(): ByteArray {
    var data = mutableListOf<Byte>()
    DecodeUtils.intToBin(itemId).forEach { item ->
      data.add(item)
    }


    return data.toByteArray()
  }

  /**
   * The type id comes first and toBin is reused unchanged as the body, so both methods always
   * agree on the item id bytes.
   */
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
