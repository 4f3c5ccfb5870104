/*
 * Contract that HandlersRouter uses to hand decoded responses to per-type handlers.
 */
package com.belvofen.pzocore.handlers

import com.belvofen.binco.BincoInterface

interface ResponseHandler {
    fun process(response: BincoInterface)
}
