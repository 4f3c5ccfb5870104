/*
 * Pairs an integer id with a request object of any type.
 */
package com.belvofen.pzoprotocol

interface RequestWithID {

    val id: Int
    val request: Any
}
