/*
 * Three handshake outcomes; only NeedsUpdate carries data, the server's version and a download
 * URL.
 */
package com.belvofen.pzocore.connection

/** Итог рукопожатия [com.belvofen.pzoprotocol.ConnectRequestBin], передаётся в onConnect. */
sealed class ConnectHandshakeResult {
    object Success : ConnectHandshakeResult()
    object BadVersionLegacy : ConnectHandshakeResult()
    class NeedsUpdate(val serverVersion: Int, val downloadUrl: String) : ConnectHandshakeResult()
}
