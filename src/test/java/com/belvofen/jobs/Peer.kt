package com.belvofen.jobs

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Window
import com.belvofen.binco.BincoDecoder
import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.connection.TcpClient
import com.belvofen.pzocore.utils.toMap
import com.belvofen.pzoprotocol.ConnectRequestBin
import com.belvofen.pzoprotocol.GetHeroDataRequestBin
import com.belvofen.pzoprotocol.GetHeroDataResponseBin
import com.belvofen.pzoprotocol.RequestWithIDBin
import com.belvofen.pzoprotocol.ResponseWithIDBin
import com.belvofen.pzoprotocol.auth.LoginRequestBin
import com.belvofen.pzoprotocol.auth.RegistrationRequestBin
import com.belvofen.pzoprotocol.moves.IdleRequestBin
import com.belvofen.pzoprotocol.moves.MoveRequestBin
import com.belvofen.pzoprotocol.states.SyncFieldsResponseBin
import org.junit.Assert.fail
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * A second player for the jobs that need one: it speaks the client's own codec over the client's
 * TcpClient to the stand-in the harness started, registers, logs in and enters the map, then sends
 * what the other side of a job sends. The real client is driven as the player through [Client].
 */
class Peer(prefix: String = "p", val name: String = (prefix + (System.nanoTime() / 1000 % 10_000_000)).take(13)) : AutoCloseable {
    private val tcp = TcpClient.tryConnect("127.0.0.1", Client.port) ?: throw AssertionError("the peer cannot connect")
    private val ids = AtomicInteger()
    private val waiting = ConcurrentHashMap<Int, CompletableFuture<BincoInterface>>()

    /** Pushed messages not yet taken by [await] (field syncs are left out). */
    val inbox = CopyOnWriteArrayList<BincoInterface>()
    /** The last synced fields of each map object, by object id and field id. */
    private val fields = ConcurrentHashMap<Int, MutableMap<Int, Any>>()
    /** The peer's hero as the stand-in sent it at login. */
    val data: GetHeroDataResponseBin
    val id get() = data.id

    init {
        thread(isDaemon = true, name = "peer $name") {
            runCatching {
                while (true) {
                    val m = BincoDecoder.decode(tcp.receive())
                    if (m is ResponseWithIDBin) waiting.remove(m.id)?.complete(m.response)
                    else if (m is SyncFieldsResponseBin) fields.getOrPut(m.id) { ConcurrentHashMap() }.putAll(m.fields.toMap())
                    else inbox += m
                }
            }
        }
        request(ConnectRequestBin(21))
        request(RegistrationRequestBin(name, "secret1"))
        request(LoginRequestBin(name, "secret1"))
        data = request(GetHeroDataRequestBin()) as GetHeroDataResponseBin
    }

    fun send(m: BincoInterface) = tcp.send(m.toMessage())

    fun request(m: BincoInterface): BincoInterface {
        val id = ids.incrementAndGet()
        val reply = CompletableFuture<BincoInterface>().also { waiting[id] = it }
        send(RequestWithIDBin(id, m))
        return reply.get(20, TimeUnit.SECONDS)
    }

    /** Waits for a pushed [T] that matches [pred] and takes it from the inbox. */
    inline fun <reified T : BincoInterface> await(seconds: Int = 20, pred: (T) -> Boolean = { true }): T {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            inbox.firstOrNull { it is T && pred(it) }?.let { inbox.remove(it); return it as T }
            Thread.sleep(50)
        }
        fail("the peer got no ${T::class.simpleName}: ${inbox.map { it.javaClass.simpleName }.distinct()}")
        throw IllegalStateException()
    }

    /**
     * Walks [dx] aside (the stand-in takes the position a move names) and waits until the hero sees it
     * there. The client drops a jump that comes too soon after the last position it got, so the
     * step is sent again each second until it shows.
     */
    fun stepAside(dx: Float = 400f) {
        val obj = { Client.game.remoteObjectProcessor.getObject(id) }
        Client.waitUntil("$name on the map") { obj() != null }
        val (x, y) = Client.gl { obj()!!.x to obj()!!.y }
        repeat(20) {
            send(MoveRequestBin(0f, x + dx, y, false))
            send(IdleRequestBin(x + dx, y))
            Thread.sleep(1000)
            if (Client.gl { obj()!!.x > x + dx / 2 }) return
        }
        fail("$name did not step aside")
    }

    /** The last value of field [field] the server synced for map object [id]. */
    fun at(id: Int, field: Int): Any? = fields[id]?.get(field)

    /** Forgets what was pushed so far, so the next [await] sees only what follows. */
    fun forget() = inbox.clear()

    override fun close() = tcp.dispose()

    companion object {
        /** The hero's id on the map, as the server knows it. */
        val heroId get() = Client.gl { Client.game.hero!!.playerId }

        /**
         * Waits until [text] is on screen, a label equal to it or containing it, in a window that has
         * finished fading in (so it is laid out where a click will land).
         */
        fun see(text: String, seconds: Int = 30) {
            Client.waitForText(text, seconds)
            Client.waitUntil("\"$text\" settled") {
                Client.actors().filter { it is Label && it.text.toString().contains(text) }
                    .any { a -> generateSequence(a) { it.parent }.all { it.actions.isEmpty } }
            }
        }

        /** Clicks [actor] and waits until the windows it opens or closes have finished fading. */
        fun tap(actor: Actor) {
            Client.click(actor)
            Client.waitUntil("the windows settled") { Client.actors().none { it is Window && !it.actions.isEmpty } }
        }

        fun tap(text: String) = tap(Client.label(text))

        /** Takes up what lies at the hero's feet (E), so that E then talks to the player beside. */
        fun clearFeet() {
            if (Client.gl { Client.game.hero!!.targetItemId } == null) return
            Client.press("e")
            Client.waitUntil("nothing left to pick up") { Client.game.hero!!.targetItemId == null }
        }

        /** Waits until a label reads exactly [text]. */
        fun seeLabel(text: String, seconds: Int = 20) = Client.waitUntil("\"$text\" on screen", seconds) {
            Client.actors().any { it is Label && it.text.toString() == text }
        }

        fun gone(text: String, seconds: Int = 20) = Client.waitUntil("\"$text\" gone", seconds) {
            Client.actors().none { it is Label && it.text.toString().contains(text) }
        }

        /** The first visible actor of type [T] on the input stages. */
        inline fun <reified T : Actor> find(): T = Client.actors().filterIsInstance<T>().firstOrNull()
            ?: throw AssertionError("no ${T::class.simpleName} on screen")
    }
}
