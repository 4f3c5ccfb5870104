package com.belvofen.pzoprotocol

/** Ответ сервера на запрос подключения. */
enum class ConnectResponse {
    /**
     * Declaration order sets the ordinals, so appending new values keeps existing ordinals.
     */
    SUCCESS,
    BAD_VERSION
}
