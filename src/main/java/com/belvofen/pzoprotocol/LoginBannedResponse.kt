/*
 * Declares the single text value of a login-banned response.
 */
package com.belvofen.pzoprotocol

interface LoginBannedResponse {
    val message: String
}
