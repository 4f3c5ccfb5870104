/*
 * Possible outcomes of a login attempt: success or a failure reason.
 */
package com.belvofen.pzoprotocol.auth

enum class LoginResponse {
    SUCCESS,
    LOGIN_BAD_SYMBOLS,
    PASSWORD_BAD_SYMBOLS,
    SHORT_LOGIN,
    SHORT_PASSWORD,
    USER_ALREADY_AUTHORIZED,
    USER_NOT_FOUND
}
