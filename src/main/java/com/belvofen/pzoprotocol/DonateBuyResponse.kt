/*
 * Declares the success flag, donation money and message of a purchase reply.
 */
package com.belvofen.pzoprotocol

interface DonateBuyResponse {
  val ok: Boolean

  val donatMoney: Int

  val message: String
}
