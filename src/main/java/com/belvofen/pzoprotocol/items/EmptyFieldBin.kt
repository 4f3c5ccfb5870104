/*
 * A BincoInterface with no payload. toBin returns no bytes, so toMessage yields only the
 * short-encoded BINCO_ID 254.
 */
package com.belvofen.pzoprotocol.items

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class EmptyFieldBin : BincoInterface {
  companion object {
    val BINCO_ID = 254
  }

  override fun getBincoId(): Int {
    return BINCO_ID
  }

  /**
   * The body is always empty, so the type id alone carries the meaning.
   */
  override fun toBin(): ByteArray {
    var data = mutableListOf<Byte>()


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
