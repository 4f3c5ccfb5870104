/*
 * Plain enum of the four BuyRepaItem outcomes; BuyRepaItemResponseBin repeats them with a binary
 * encoding.
 */
package com.belvofen.pzoprotocol.items

enum class BuyRepaItemResponse {
  SUCCESS,
  NO_REPA,
  NO_SPACE,
  INVALID,
}
