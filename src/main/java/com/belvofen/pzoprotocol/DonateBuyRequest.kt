/*
 * Declares the type and code that a donation purchase request carries.
 */
package com.belvofen.pzoprotocol

interface DonateBuyRequest {
  val type: String

  val code: String
}
