/*
 * Exchanges length-prefixed binary frames over a blocking TCP socket. tryConnect opens the socket,
 * or returns null on IOException; send writes a 4-byte big-endian length, then the bytes, then
 * flushes; receive reads one frame back. Only send is synchronized, so concurrent sends don't
 * interleave their frames.
 */
package com.belvofen.pzocore.connection

import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

class TcpClient private constructor(private val socket: Socket) {
    private val out: DataOutputStream =
        DataOutputStream(socket.getOutputStream().let { it as? BufferedOutputStream ?: BufferedOutputStream(it, 8 * 1024) })
    private val input: DataInputStream = DataInputStream(socket.getInputStream())

    @Synchronized
    fun send(data: ByteArray) {
        // The cap is 16 MiB (16,777,216 bytes), the same bound that receive enforces on incoming
        // lengths.
        require(data.size <= 16 * 1024 * 1024) { "Binco payload too large: ${data.size}" }
        out.writeInt(data.size)
        out.write(data)
        out.flush()
    }

    fun receive(): ByteArray {
        val len = try {
            input.readInt()
        } catch (e: EOFException) {
            throw IOException("connection closed", e)
        }
        if (len < 0 || len > 16 * 1024 * 1024) throw IOException("invalid frame length: $len")

        val buf = ByteArray(len)
        var off = 0
        // One read may return fewer bytes than asked for, so the loop runs until all len bytes
        // arrive; for len 10, reads of 6 and then 4 end with off at 10.
        while (off < len) {
            val r = input.read(buf, off, len - off)
            if (r < 0) throw IOException("connection closed")
            off += r
        }
        return buf
    }

    fun dispose() {
        runCatching { socket.close() }
    }

    companion object {
        fun tryConnect(host: String, port: Int, connectTimeoutMs: Int = 20_000): TcpClient? {
            return try {
                val s = Socket()
                s.soTimeout = 0
                s.tcpNoDelay = true
                s.keepAlive = true

                s.connect(InetSocketAddress(host, port), connectTimeoutMs)

                TcpClient(s)
            } catch (e: IOException) {
                null
            }
        }
    }
}
