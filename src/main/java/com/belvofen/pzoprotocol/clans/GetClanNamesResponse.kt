/*
 * Read-only contract for a response that carries a list of clan names.
 */
package com.belvofen.pzoprotocol.clans

interface GetClanNamesResponse {

    val names: List<String>

}
