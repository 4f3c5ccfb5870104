/*
 * Builds the request for a mailbox listing. It has no fields, so toBin returns an empty array and
 * toMessage sends only the id 366, converted to Short, as its header.
 */
package com.belvofen.pzoprotocol.postal

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class GetMailboxRequestBin: BincoInterface {

  companion object {
    val BINCO_ID = 366
  }

  override fun getBincoId(): Int {
    return BINCO_ID
  }

  override fun toBin(): ByteArray {
    val data = ArrayList<Byte>()
  
    return data.toByteArray()
  }
  override fun toMessage(): ByteArray {
    val data = ArrayList<Byte>()

    DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach {
      data.add(it)
    }
    this.toBin().forEach {
      data.add(it)
    }
    return data.toByteArray()
  }
}
