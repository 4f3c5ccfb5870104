/*
 * Contract exposing a repair type, with WEAPON and ARMOR as the known codes.
 */
package com.belvofen.pzoprotocol.rewards

interface TechRepairRequest {
    val repairType: Int

    companion object {
        const val WEAPON = 1
        const val ARMOR = 2
    }
}
