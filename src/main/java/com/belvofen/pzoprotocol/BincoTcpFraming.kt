package com.belvofen.pzoprotocol

object BincoTcpFraming {
    /** Наибольший допустимый payload одного TCP-фрейма. */
    const val MAX_PAYLOAD_BYTES: Int = 16 * 1024 * 1024
}
