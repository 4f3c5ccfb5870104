package com.belvofen.pzoprotocol.states

/**
 * Read-only shape of a sync reply: id, nonce, untyped fields.
 */
interface SyncFieldsResponse {
    val id : Int
    val nonce: Int
    val fields : List<Any>
}
