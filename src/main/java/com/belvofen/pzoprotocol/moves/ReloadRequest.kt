/*
 * Declares an empty marker interface for reload requests, with no members.
 */
package com.belvofen.pzoprotocol.moves

interface ReloadRequest
