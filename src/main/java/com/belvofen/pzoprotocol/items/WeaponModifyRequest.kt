/*
 * Weapon id and target type name, mirrored by WeaponModifyRequestBin.
 */
package com.belvofen.pzoprotocol.items

interface WeaponModifyRequest {
    val preWeaponId: Int
    val targetTypeItem: String
}
