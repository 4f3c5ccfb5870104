package com.belvofen.pzoprotocol.clans

/**
 * Сказать клиенту, когда сражение кончилось
 */
interface EndControlPointWarResponse {
    /**
     * This message has only two fields: this int and the winning clan's name.
     */
    val id: Int

    /**
     * Клан-победитель
     */
    val clanName: String
}
