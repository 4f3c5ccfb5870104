package com.belvofen.pzoprotocol

/**
 * Запрос админ-панели к серверу. Сервер отвечает [AdminPanelResponse].
 */
interface AdminPanelRequest {
    /** Операция (константы в [AdminPanelOperations]). */
    val operation: Int
    /** Имя целевого игрока. */
    val targetPlayerName: String
    /** BAN: причина бана. SEND_MAIL: текст письма. */
    val stringParam: String
    /**
     * Its meaning depends on operation (item ID, count or amount). See AdminPanelOperations.
     */
    val intParam1: Int
    val intParam2: Int

}
