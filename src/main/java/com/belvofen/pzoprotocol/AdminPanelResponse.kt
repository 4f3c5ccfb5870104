package com.belvofen.pzoprotocol

/** Ответ сервера на [AdminPanelRequest]. */
interface AdminPanelResponse {
    /**
     * Success flag. message accompanies it for logging or notification.
     */
    val ok: Boolean
    /** Сообщение для лога / уведомления. */
    val message: String

}
