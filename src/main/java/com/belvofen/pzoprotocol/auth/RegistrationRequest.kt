/*
 * Contract for registration credentials: a login name and a password.
 */
package com.belvofen.pzoprotocol.auth

interface RegistrationRequest {
    val login: String
    val password: String
}
