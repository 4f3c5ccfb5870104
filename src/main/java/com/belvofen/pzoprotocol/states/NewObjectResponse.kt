package com.belvofen.pzoprotocol.states

/**
 * Read-only shape of a new-object reply: id, type name, untyped fields.
 */
interface NewObjectResponse {

    val id: Int
    val type: String
    val fields: List<Any>
}
