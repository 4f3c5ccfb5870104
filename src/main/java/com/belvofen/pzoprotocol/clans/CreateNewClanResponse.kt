package com.belvofen.pzoprotocol.clans

/**
 * Ответ на запрос на создание клана
 */
enum class CreateNewClanResponse {
    /**
     * Успешно создали клан
     */
    SUCCESS,

    /**
     * Клан с таким названием уже существует
     */
    CLAN_ALREADY_EXIST,

    /**
     * Слишком длинное или короткое название клана
     */
    SO_LONG_CLAN_NAME,

    /**
     * У игрока уже есть клан
     */
    PLAYER_HAS_CLAN,

    /**
     * Недостаточно внутренней валюты
     */
    NO_MONEY
}
