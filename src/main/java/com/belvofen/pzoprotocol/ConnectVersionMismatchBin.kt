/*
 * Encodes a notice that the client version does not match, carrying a server version and a
 * download URL; toBin writes those two fields, and toMessage puts the id 528 as a short in front
 * of them.
 */
package com.belvofen.pzoprotocol

import com.belvofen.binco.BincoInterface
import com.belvofen.binco.DecodeUtils

class ConnectVersionMismatchBin(
  val serverVersion: Int,

  val downloadUrl: String
) : BincoInterface {

  override fun getBincoId(): Int = BINCO_ID

  companion object {
    val BINCO_ID = 528
  }

  /**
   * The version comes first and the URL second, so a reader must decode them in that order.
   */
  override fun toBin(): ByteArray {
    val data = ArrayList<Byte>()
    DecodeUtils.intToBin(serverVersion).forEach { data.add(it) }
    DecodeUtils.stringToBin(downloadUrl).forEach { data.add(it) }
    return data.toByteArray()
  }

  override fun toMessage(): ByteArray {
    val data = ArrayList<Byte>()
    DecodeUtils.shortToBin(BINCO_ID.toShort()).forEach { data.add(it) }
    toBin().forEach { data.add(it) }
    return data.toByteArray()
  }
}
