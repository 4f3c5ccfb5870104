/*
 * Pairs an integer id with a response object of any type.
 */
package com.belvofen.pzoprotocol

interface ResponseWithID {

    val id: Int
    val response: Any
}
