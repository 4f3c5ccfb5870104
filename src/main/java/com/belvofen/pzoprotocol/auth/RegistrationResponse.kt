/*
 * Possible outcomes of a registration attempt: success or a failure reason.
 */
package com.belvofen.pzoprotocol.auth

enum class RegistrationResponse {
    SUCCESS,
    LOGIN_BAD_SYMBOLS,
    PASSWORD_BAD_SYMBOLS,
    SHORT_LOGIN,
    SHORT_PASSWORD,
    USER_ALREADY_REGISTERED
}
