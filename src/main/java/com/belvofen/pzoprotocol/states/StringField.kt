package com.belvofen.pzoprotocol.states

/**
 * Read-only pair of a field number and its string value.
 */
interface StringField {

    val field: Int
    val value: String
}
