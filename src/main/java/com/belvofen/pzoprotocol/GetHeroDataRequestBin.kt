/*
 * Requests hero data with an empty body; because toBin returns no bytes, toMessage sends only the
 * id 505 as a short.
 */
package com.belvofen.pzoprotocol

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class GetHeroDataRequestBin : BincoInterface {

  override fun getBincoId(): Int = BINCO_ID

  companion object {
    val BINCO_ID = 505
  }

  /**
   * Returns zero bytes, so the request carries no parameters.
   */
  override fun toBin(): ByteArray {
    val data = ArrayList<Byte>()
    return data.toByteArray()
  }

  override fun toMessage(): ByteArray {
    val data = ArrayList<Byte>()
    DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
    toBin().forEach { data.add(it) }
    return data.toByteArray()
  }
}
