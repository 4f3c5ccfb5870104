package com.belvofen.pzoprotocol.moves

/**
 * Запрос на стрельбу по цели
 */
interface ShootAtTargetRequest {
    /**
     * ИД цели для выстрела
     */
    val targetId: Int
    
    /**
     * Направление прицеливания для выстрела
     */
    val aimDirection: Float
}
