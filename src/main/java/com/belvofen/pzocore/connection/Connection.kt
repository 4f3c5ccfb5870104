/*
 * Keeps one TCP link to the server alive and moves binco messages over it on background threads.
 * create() starts three loops: a connect task that retries until a socket opens, a sender that
 * drains the RPC queue before the plain queue, and a reader. The reader hands ID-tagged replies to
 * their registered waiter and queues everything else for pumpIncoming, which the caller must run
 * periodically. request() links an outgoing message to a callback through a shared id-to-waiter
 * map. tryConnect() and startPingPong() schedule the handshake and keepalive on the service
 * thread, and dispose() stops everything in order.
 */
package com.belvofen.pzocore.connection

import com.belvofen.binco.BincoDecoder
import com.belvofen.binco.BincoInterface
import com.belvofen.pzoprotocol.ConnectRequestBin
import com.belvofen.pzoprotocol.ConnectResponseBin
import com.belvofen.pzoprotocol.ConnectVersionMismatchBin
import com.belvofen.pzoprotocol.DisconnectRequestBin
import com.belvofen.pzoprotocol.PingRequestBin
import com.belvofen.pzoprotocol.PongResponseBin
import com.belvofen.pzoprotocol.RequestWithIDBin
import com.belvofen.pzoprotocol.ResponseWithIDBin
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class Connection {

    /**
     * Source of request ids: getAndIncrement yields 0, 1, 2 and so on, and wraps to negative
     * values after Int.MAX_VALUE.
     */
    private val generatorId = AtomicInteger()
    /**
     * The sender takes from the tail. Messages added at the head by send() therefore go out oldest
     * first, while sendPriority() messages added at the tail go out before anything already
     * queued.
     */
    private val requestQueue = ConcurrentLinkedDeque<BincoInterface>()
    /**
     * Holds ID-tagged requests from request(); the sender empties this queue before it takes
     * anything from requestQueue.
     */
    private val rpcQueue = ConcurrentLinkedQueue<BincoInterface>()
    /**
     * Pending callbacks keyed by request id. An entry leaves when its reply arrives or when
     * cleanupExpiredWaiters finds it older than 30 s.
     */
    private val responseWaiters = ConcurrentHashMap<Int, ResponseWaiter>()

    /** Фоновые задачи: подключение к серверу и таймеры. */
    private var serviceExecuter: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(daemonThreads)

    /**
     * Stored so that a restart or stop can cancel the previous schedule.
     */
    private var pingJob: ScheduledFuture<*>? = null
    private var tryConnectJob: ScheduledFuture<*>? = null

    // Один поток на цикл отправки и один на чтение входящих.
    private val singleRequestsExecutor: ExecutorService = Executors.newSingleThreadExecutor(daemonThreads)
    private val singleResponsesExecutor: ExecutorService = Executors.newSingleThreadExecutor(daemonThreads)

    // Пока не используются, только закрываются в dispose().
    private val requestsExecutor: ExecutorService = Executors.newCachedThreadPool()
    private val responsesExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /** Прочитанные с сокета пакеты, кроме ответов на запросы; разбираются в [pumpIncoming]. */
    private val incomingQueue = ConcurrentLinkedQueue<BincoInterface>()

    companion object {
        /** Адрес сервера; свойство pzo.server.host/port или переменная PZO_SERVER_HOST/PORT его заменяют. */
        private val SERVER_HOST = System.getProperty("pzo.server.host") ?: System.getenv("PZO_SERVER_HOST") ?: "203.0.113.10"
        // A non-numeric override makes toInt() throw while the companion object initializes.
        private val SERVER_PORT = (System.getProperty("pzo.server.port") ?: System.getenv("PZO_SERVER_PORT"))?.toInt() ?: 4041
        /** Потоки соединения не держат JVM после закрытия окна. */
        private val daemonThreads = ThreadFactory { r -> Thread(r).apply { isDaemon = true } }

        /** Пауза между попытками TCP-подключения. */
        private const val TCP_CONNECT_RETRY_MS = 2000L

        private const val PING_PERIOD = 5000L    // 5s between pings
        private const val TRY_CONNECT_PERIOD = 2000L
        private const val PING_TIMEOUT = 30000L   // 30s to cleanup expired requests
        private const val REQUEST_TIMEOUT = 30000L
    }


    @Volatile
    private var client: TcpClient? = null

    @Volatile
    private var disposed = false

    internal var onConnect: ((ConnectHandshakeResult) -> Unit)? = null

    private var onResponse: ((BincoInterface) -> Unit)? = null
    /**
     * Wall-clock ms of the last accepted pong or successful handshake; 0 means none yet.
     */
    internal var lastPing: Long = 0
    /**
     * Last round-trip time in ms, exposed through ping.
     */
    internal var pingValue: Int = 0

    /** Время последней отправки [PingRequestBin] (мс epoch) — для расчёта RTT. */
    @Volatile
    private var lastPingEmitWallMs: Long = 0

    /**
     * Set once per handshake by compareAndSet in tryConnect, and cleared by markDisconnected and
     * resetConnectionState.
     */
    internal val connected = AtomicBoolean(false)

    /**
     * Shared stop flag for all three loops; dispose() clears it only after writing the disconnect
     * message.
     */
    var isActive: Boolean = true

    fun create() {
        // Подключение по TCP — в фоновом потоке, с повтором до успеха.
        val connectTask = Runnable {
            // Loops until a socket opens: a null from tryConnect means failure, and the loop waits
            // 2 s before the next try.
            while (isActive && client == null) {
                val c = TcpClient.tryConnect(SERVER_HOST, SERVER_PORT)
                if (c != null) {
                    client = c
                    // dispose() may run while this thread is still connecting, so the new socket
                    // is closed and cleared here and does not outlive disposal.
                    if (disposed) {
                        try {
                            c.dispose()
                        } catch (_: Throwable) {
                        }
                        client = null
                    }
                    break
                }
                try {
                    Thread.sleep(TCP_CONNECT_RETRY_MS)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }
        // serviceExecuter has a single thread, so scheduled ping and handshake jobs wait behind
        // this task until it returns.
        serviceExecuter.execute(connectTask)

        singleRequestsExecutor.submit {
            while (isActive) {
                val c = client
                // Without a socket the sender checks every 20 ms and leaves queued messages in
                // place until a connection exists.
                if (c == null) {
                    Thread.sleep(20)
                    continue
                }

                // RPC-запросы отправляются раньше обычных.
                var request = rpcQueue.poll()
                if (request == null) {
                    // pollLast returns the newest sendPriority message if there is one, otherwise
                    // the oldest send message.
                    request = if (requestQueue.isNotEmpty()) requestQueue.pollLast() else null
                }
                if (request == null) {
                    // The 1 ms pause keeps the idle loop from spinning.
                    Thread.sleep(1)
                    continue
                }

                // The send time of a ping, whether direct or wrapped by request(), is stamped just
                // before the write, so RTT leaves out time spent in the queue.
                when (val bi = request) {
                    is PingRequestBin -> lastPingEmitWallMs = System.currentTimeMillis()
                    is RequestWithIDBin -> if (bi.request is PingRequestBin) {
                        lastPingEmitWallMs = System.currentTimeMillis()
                    }
                }
                try {
                    // If the write throws, the message is gone; it is not put back in any queue.
                    c.send(request.toMessage())
                } catch (e: Exception) {
                    if (isActive) {
                        e.printStackTrace()
                    }
                }
            }
        }

        singleResponsesExecutor.submit {
            while (isActive) {
                val c = client
                if (c == null) {
                    Thread.sleep(20)
                    continue
                }
                try {
                    val bincoBase = BincoDecoder.decode(c.receive())
                    // Replies that carry an id are dispatched on this reader thread, so waiter
                    // callbacks, including the ping and handshake handlers, run here rather than
                    // in pumpIncoming.
                    if (bincoBase.bincoId == ResponseWithIDBin.BINCO_ID) {
                        val responseWithId = bincoBase as ResponseWithIDBin
                        val waiter = responseWaiters.remove(responseWithId.id)
                        val payload = responseWithId.response
                        if (waiter != null) {
                            waiter.onResponse(payload)
                        }
                    } else {
                        incomingQueue.add(bincoBase)
                    }
                } catch (e: Exception) {
                    // After dispose() closes the socket, the blocked receive throws and the loop
                    // ends here. While active, errors are logged, and a dead socket is dropped and
                    // opened again.
                    if (isActive) {
                        e.printStackTrace()
                        // On IOException the socket is closed and the connect task resubmitted;
                        // both loops then wait on the null client until a new socket is set.
                        if (e is IOException) { c.dispose(); client = null; serviceExecuter.execute(connectTask) }
                    } else {
                        break
                    }
                }
            }
        }
    }

    /**
     * Разбирает не более [maxPerFrame] входящих пакетов за вызов.
     */
    fun pumpIncoming(maxPerFrame: Int = 300) {
        var n = 0
        // Limits work per call: with 450 queued and the default of 300, 150 remain for the next
        // call.
        while (n < maxPerFrame) {
            val msg = incomingQueue.poll() ?: break
            n++
            try {
                if (msg.bincoId == ResponseWithIDBin.BINCO_ID) {
                    val responseWithId = msg as ResponseWithIDBin
                    val waiter = responseWaiters.remove(responseWithId.id)
                    val payload = responseWithId.response
                    if (waiter != null) {
                        waiter.onResponse(payload)
                    }
                } else {
                    // With no listener set, the message is dropped.
                    onResponse?.invoke(msg)
                }
            } catch (e: Exception) {
                // A throwing handler does not stop the rest of the batch.
                e.printStackTrace()
            }
        }
    }

    fun request(
        message: BincoInterface,
        onResponse: (BincoInterface) -> Unit
    ) {
        val id = generatorId.getAndIncrement()
        // The waiter is registered before the request is queued, so a reply cannot arrive before
        // its callback exists.
        responseWaiters[id] = ResponseWaiter(System.currentTimeMillis(), onResponse)
        rpcQueue.offer(RequestWithIDBin(id, message))
    }

    fun send(message: BincoInterface) {
        requestQueue.addFirst(message)
    }

    fun sendPriority(message: BincoInterface) {
        requestQueue.addLast(message)
    }

    /**
     * Явно сообщить серверу об отключении.
     */
    fun sendDisconnect() {
        try {
            if (disposed) return
            sendPriority(DisconnectRequestBin())
        } catch (_: Throwable) {
            // ignore
        }
    }

    fun setOnConnect(onConnect: (ConnectHandshakeResult) -> Unit) {
        this.onConnect = onConnect
    }

    fun setOnResponseListener(onResponse: (BincoInterface) -> Unit) {
        this.onResponse = onResponse
    }

    fun isActualPing(): Boolean {
        // Stays true for 30 s after the last pong: with lastPing at 10000 it returns true until
        // the clock reaches 40000.
        return (lastPing + 30000) > System.currentTimeMillis()
    }

    /** Сброс штампа: [isActualPing] вернёт false до следующего понга. */
    fun forceRecheckPing() {
        lastPing = 0
    }

    fun startPingPong() {
        pingJob?.cancel(true)
        // Each tick first expires old waiters, then sends a new ping. The first tick runs at once,
        // then every 5 s.
        pingJob = serviceExecuter.scheduleAtFixedRate({
            cleanupExpiredWaiters()
            // Fallback start time, used when no send time has been recorded yet.
            val pingCounter = System.currentTimeMillis()
            request(PingRequestBin()) { message ->
                if (message !is PongResponseBin) {
                    return@request
                }
                val now = System.currentTimeMillis()
                lastPing = now
                val sentMs = lastPingEmitWallMs
                // RTT от отправки ping до получения ответа.
                pingValue = if (sentMs > 0) {
                    ((now - sentMs).toInt()).coerceIn(0, 60_000)
                } else {
                    (now - pingCounter).toInt()
                }
            }
        }, 0, PING_PERIOD, TimeUnit.MILLISECONDS)
    }

    fun stopPingPong() {
        pingJob?.cancel(true)
    }

    fun tryConnect() {
        tryConnectJob?.cancel(true)
        tryConnectJob = serviceExecuter.scheduleAtFixedRate({
            // The handshake is resent every 2 s with version 21 until a final answer stops it, and
            // each resend registers a new waiter.
            request(ConnectRequestBin(21)) { response ->
                when (response.bincoId) {
                    ConnectVersionMismatchBin.BINCO_ID -> {
                        val m = response as ConnectVersionMismatchBin
                        stopTryConnect()
                        onConnect?.invoke(ConnectHandshakeResult.NeedsUpdate(m.serverVersion, m.downloadUrl))
                    }
                    ConnectResponseBin.BINCO_ID -> {
                        val msg = response as ConnectResponseBin
                        if (msg == ConnectResponseBin.SUCCESS) {
                            // Replies to earlier resends can bring extra SUCCESS answers; they
                            // return here, so onConnect fires only once while connected stays set.
                            if (!connected.compareAndSet(false, true)) return@request
                            lastPing = System.currentTimeMillis()
                            stopTryConnect()
                        } else if (msg == ConnectResponseBin.BAD_VERSION) {
                            stopTryConnect()
                        }
                        // BAD_VERSION also stops the retries but is still reported to onConnect.
                        val h = when (msg) {
                            ConnectResponseBin.SUCCESS -> ConnectHandshakeResult.Success
                            ConnectResponseBin.BAD_VERSION -> ConnectHandshakeResult.BadVersionLegacy
                        }
                        onConnect?.invoke(h)
                    }
                }
            }
        }, 0, TRY_CONNECT_PERIOD, TimeUnit.MILLISECONDS)
    }

    /** Сбрасывает флаг подключения. */
    fun markDisconnected() {
        connected.set(false)
    }

    /** Сбрасывает флаг подключения и останавливает попытки входа и пинг. */
    fun resetConnectionState() {
        connected.set(false)
        stopTryConnect()
        stopPingPong()
    }

    fun stopTryConnect() {
        tryConnectJob?.cancel(true)
    }

    val ping: Int get() {
        return pingValue
    }

    fun dispose() {
        // This guard turns repeated calls into no-ops.
        if (disposed) return
        disposed = true

        // Stop scheduled jobs first.
        try {
            pingJob?.cancel(true)
        } catch (_: Throwable) {
        }
        try {
            tryConnectJob?.cancel(true)
        } catch (_: Throwable) {
        }

        // Send a disconnect before shutting down.
        try {
            // Written straight to the socket because the sender loop is about to stop, and
            // anything left in the queues would never go out.
            client?.send(DisconnectRequestBin().toMessage())
        } catch (_: Throwable) {
        }

        // Once this is false, the loops exit on their next check, and a reader failure is no
        // longer logged or followed by a reconnect.
        isActive = false

        try {
            serviceExecuter.shutdown()
        } catch (_: Throwable) {
        }

        // Close the socket.
        try {
            // Closing the socket unblocks the reader's receive, so its loop reaches the catch and
            // ends.
            client?.dispose()
        } catch (_: Throwable) {
        }
        client = null

        // Shut down executor pools.
        try {
            singleRequestsExecutor.shutdown()
        } catch (_: Throwable) {
        }
        try {
            singleResponsesExecutor.shutdown()
        } catch (_: Throwable) {
        }
        try {
            requestsExecutor.shutdown()
        } catch (_: Throwable) {
        }
        try {
            responsesExecutor.shutdown()
        } catch (_: Throwable) {
        }
    }

    private fun cleanupExpiredWaiters() {
        val currentTime = System.currentTimeMillis()
        // Entries older than 30 s are dropped without their callback being called. This runs only
        // on ping ticks, so only while ping-pong is running.
        val expiredKeys = responseWaiters
            .filter { currentTime - it.value.dataTime > PING_TIMEOUT }
            .keys

        for (key in expiredKeys) {
            responseWaiters.remove(key)
        }
    }
}
