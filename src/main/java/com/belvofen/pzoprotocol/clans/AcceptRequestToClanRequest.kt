package com.belvofen.pzoprotocol.clans

/**
 * Подписать запрос для вступления в клан
 */
interface AcceptRequestToClanRequest {
    /**
     * Название клана
     */
    val clanName: String

    /**
     * Ник игрока
     */
    val player: String
}
