package com.belvofen.pzoprotocol.clans

/**
 * Запрос на создание клана
 */
interface CreateNewClanRequest {

    /**
     * Название клана
     */
    val clanName: String
}
