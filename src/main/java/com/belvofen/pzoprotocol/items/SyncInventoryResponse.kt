/*
 * Shape of a response that carries an Inventory value.
 */
package com.belvofen.pzoprotocol.items

interface SyncInventoryResponse {
    val inventory: Inventory
}
