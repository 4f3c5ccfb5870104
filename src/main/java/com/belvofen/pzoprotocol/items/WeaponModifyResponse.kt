/*
 * Two-outcome result of a weapon change, mirrored by WeaponModifyResponseBin.
 */
package com.belvofen.pzoprotocol.items

enum class WeaponModifyResponse {
    SUCCESS, FAIL
}
