package com.belvofen.pzoprotocol.clans

/**
 * Ответ на подпись запрос для вступления в клан
 */
enum class AcceptRequestToClanResponse {
    /**
     * Успешно подписался
     */
    SUCCESS,

    /**
     * Клан заполнен
     */
    CLAN_ALREADY_EXIST
}
