package com.belvofen.pzoprotocol

/** Ответ сервера: версия клиента не подходит. */
interface ConnectVersionMismatch {
    /**
     * The server's version number, distinct from the client's ConnectRequestBin.version.
     */
    val serverVersion: Int
    val downloadUrl: String
}
