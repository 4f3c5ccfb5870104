/*
 * Models an error reply with no payload; toBin returns an empty array, so toMessage produces only
 * the id 504 encoded as a short.
 */
package com.belvofen.pzoprotocol

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class ErrorResponseBin : BincoInterface {

  override fun getBincoId(): Int = BINCO_ID

  companion object {
    val BINCO_ID = 504
  }

  override fun toBin(): ByteArray {
    val data = ArrayList<Byte>()
    return data.toByteArray()
  }

  /**
   * The id prefix is the only content of this message.
   */
  override fun toMessage(): ByteArray {
    val data = ArrayList<Byte>()
    DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
    toBin().forEach { data.add(it) }
    return data.toByteArray()
  }
}
