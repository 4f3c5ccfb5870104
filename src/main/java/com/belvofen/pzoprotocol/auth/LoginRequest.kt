/*
 * Contract for login credentials: a login name and a password.
 */
package com.belvofen.pzoprotocol.auth

interface LoginRequest {
    val login: String
    val password: String
}
