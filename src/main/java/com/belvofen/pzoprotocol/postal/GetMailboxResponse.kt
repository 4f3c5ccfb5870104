/*
 * Read-only shape of a mailbox listing: entries with sender, body, money, item type and count,
 * flags, creation time and direction.
 */
package com.belvofen.pzoprotocol.postal

interface GetMailboxResponse {
    val messages: List<Entry>

    interface Entry {
        val id: Int
        val from: String
        val body: String
        val money: Int
        val itemType: String
        val itemCount: Int
        val claimed: Boolean
        val read: Boolean
        val createdMs: Long
        val outgoing: Boolean
    }
}
