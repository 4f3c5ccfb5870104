/*
 * Describes a squad error as a single text message, with no encoding.
 */
package com.belvofen.pzoprotocol.squad

interface SquadErrorResponse {
    val message : String
}
