/*
 * Checks that messages survive encoding, framing and decoding. Each test sends a message's
 * toMessage bytes through one TcpClient to a loopback echo thread and decodes the reply with
 * BincoDecoder. The socket pair is opened once before all tests and closed after them, so the
 * tests share one connection.
 */
package com.belvofen.binco

import com.belvofen.pzocore.connection.TcpClient
import com.belvofen.pzoprotocol.RequestWithIDBin
import com.belvofen.pzoprotocol.ResponseWithIDBin
import com.belvofen.pzoprotocol.auth.LoginRequestBin
import com.belvofen.pzoprotocol.auth.LoginResponseBin
import com.belvofen.pzoprotocol.items.EmptyFieldBin
import com.belvofen.pzoprotocol.items.InventoryBin
import com.belvofen.pzoprotocol.items.ItemBin
import com.belvofen.pzoprotocol.items.SyncInventoryResponseBin
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.net.ServerSocket
import java.net.Socket
import java.io.DataInputStream
import java.io.DataOutputStream
import kotlin.concurrent.thread

/** Messages go through TcpClient's framing over loopback to an echo peer and are decoded back. */
class BincoCodecTest {
    companion object {
        private lateinit var server: ServerSocket
        private lateinit var client: TcpClient

        @BeforeClass @JvmStatic
        fun start() {
            // Port 0 picks a free port; the backlog is 1 and the socket is bound to loopback only,
            // since a single client connects.
            server = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())
            // The echo peer mirrors the framing: it reads a 4-byte big-endian length and that many
            // bytes, then writes them back with the same length prefix.
            thread(isDaemon = true) {
                val peer: Socket = server.accept()
                val input = DataInputStream(peer.getInputStream())
                val out = DataOutputStream(peer.getOutputStream())
                // runCatching ends the loop without an error once stop closes the sockets and
                // readInt throws.
                runCatching {
                    while (true) {
                        val frame = ByteArray(input.readInt())
                        input.readFully(frame)
                        out.writeInt(frame.size)
                        out.write(frame)
                        out.flush()
                    }
                }
            }
            client = TcpClient.tryConnect("127.0.0.1", server.localPort)!!
        }

        @AfterClass @JvmStatic
        fun stop() {
            client.dispose()
            server.close()
        }
    }

    /**
     * Sends the framed message and decodes the next frame; the echo answers in order, so that
     * frame is this message's copy.
     */
    private fun roundTrip(message: BincoInterface): BincoInterface {
        client.send(message.toMessage())
        return BincoDecoder.decode(client.receive())
    }

    @Test
    fun plainFieldsKeepCyrillicText() {
        val back = roundTrip(LoginRequestBin("Сталкер_1", "пароль ёж")) as LoginRequestBin
        assertEquals("Сталкер_1", back.login)
        assertEquals("пароль ёж", back.password)
    }

    @Test
    fun enumStatusTravelsAsItsCode() {
        // Each LoginResponseBin constant is a message by itself, so every status is sent and
        // compared after decoding.
        for (status in LoginResponseBin.values()) assertEquals(status, roundTrip(status))
    }

    @Test
    fun inventoryListOfNestedRecords() {
        val gun = ItemBin(7, "weapon_pistolet_3", 1, 12, 90, 100)
        val items = listOf(ItemBin(8, "item_ammo_9x19", 60, 0, 0, 0), ItemBin(9, "item_medicine_chest", 3, 0, 0, 0))
        val empty = EmptyFieldBin()
        // One EmptyFieldBin instance fills the seven other slots, and the gun sits both in its
        // slot and in the equip list.
        val inventory = InventoryBin(gun, empty, empty, empty, empty, empty, empty, empty, items, listOf(gun))
        val back = (roundTrip(SyncInventoryResponseBin(inventory)) as SyncInventoryResponseBin).inventory
        assertEquals(listOf(8, 9), back.items.map { it.id })
        assertEquals(listOf("item_ammo_9x19", "item_medicine_chest"), back.items.map { it.type })
        assertEquals(listOf(60, 3), back.items.map { it.count })
        val backGun = back.gun as ItemBin
        assertEquals(listOf(7, 12, 90, 100), listOf(backGun.id, backGun.bullets, backGun.dur, backGun.durMax))
        assertTrue(back.boots is EmptyFieldBin)
        assertEquals(7, back.equip.single().id)
    }

    @Test
    fun wrappedRequestAndReplyKeepTheirId() {
        val request = roundTrip(RequestWithIDBin(42, LoginRequestBin("a", "b"))) as RequestWithIDBin
        assertEquals(42, request.id)
        assertEquals("a", (request.request as LoginRequestBin).login)
        val reply = roundTrip(ResponseWithIDBin(42, LoginResponseBin.USER_NOT_FOUND)) as ResponseWithIDBin
        assertEquals(42, reply.id)
        assertEquals(LoginResponseBin.USER_NOT_FOUND, reply.response)
    }

    @Test
    fun unknownIdAndUnknownStatusAreRefused() {
        // The id 54 alone, with no fields, must be refused as an unknown message.
        val unknownId = assertThrows(Exception::class.java) { BincoDecoder.decode(DecodeUtils.shortToBin(54)) }
        assertEquals("Message not found", unknownId.message)
        // A known enum id followed by the byte 99, which is not one of the status codes, must be
        // refused with the enum error.
        val badStatus = DecodeUtils.shortToBin(LoginResponseBin.BINCO_ID.toShort()) + byteArrayOf(99)
        val noValue = assertThrows(Exception::class.java) { BincoDecoder.decode(badStatus) }
        assertEquals("Not found enum value", noValue.message)
    }
}
