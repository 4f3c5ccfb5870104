package com.belvofen.pzoprotocol.moves

/**
 * Ответ о выстреле
 */
interface ShootResponse {
    /**
     * ИД игрока, произведшего выстрел
     */
    val id: Int
    
    /**
     * Начальные координаты выстрела - X
     */
    val sx: Float
    
    /**
     * Начальные координаты выстрела - Y
     */
    val sy: Float
    
    /**
     * Конечные координаты выстрела - X
     */
    val ex: Float
    
    /**
     * Конечные координаты выстрела - Y
     */
    val ey: Float
    
    /**
     * Тип оружия
     */
    val gunType: String
    
    /**
     * ИД сущности, в которую попал выстрел
     */
    val hitEntityId: Int
}
