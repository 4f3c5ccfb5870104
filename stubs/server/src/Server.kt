/*
 * A stand-in for the game server, for running the client on this machine. It speaks the client's
 * own codec (binco/ and pzoprotocol/ are compiled from src/main/java) and answers every request
 * from a small in-memory state: accounts and heroes, the objects of map "map", stashes, exchanges,
 * squads, mail and chat. Nothing is stored on disk and there are no game rules beyond what a reply
 * needs. A frame is a 4-byte big-endian length and one message; a request wrapped in 600 gets a
 * 601 reply with the same id, a bare request gets bare pushes.
 *
 * Start: mvn -q -f stubs/server/pom.xml compile exec:java   (port: -Dpzo.server.port or
 * PZO_SERVER_PORT, default 4041; listens on 127.0.0.1). Server-driven events: an admin (a hero
 * named Admin, Keeper or Orwin) types in the local chat "/emission [phase]", "/rain",
 * "/time <sec>", "/kick <name>", "/kill [name]", "/map [id]", "/give <reward text>" or "/tp <x> <y>";
 * time and weather are also pushed every 30 s.
 */
package stub

import com.belvofen.binco.BincoDecoder
import com.belvofen.binco.BincoInterface
import com.belvofen.pzoprotocol.*
import com.belvofen.pzoprotocol.GetHeroDataResponseBin.QuestBin
import com.belvofen.pzoprotocol.auth.*
import com.belvofen.pzoprotocol.chat.*
import com.belvofen.pzoprotocol.clans.*
import com.belvofen.pzoprotocol.events.*
import com.belvofen.pzoprotocol.exchange.*
import com.belvofen.pzoprotocol.items.*
import com.belvofen.pzoprotocol.moves.*
import com.belvofen.pzoprotocol.postal.*
import com.belvofen.pzoprotocol.postal.GetMailboxResponseBin.EntryBin
import com.belvofen.pzoprotocol.quests.*
import com.belvofen.pzoprotocol.rewards.*
import com.belvofen.pzoprotocol.skills.*
import com.belvofen.pzoprotocol.squad.*
import com.belvofen.pzoprotocol.stash.*
import com.belvofen.pzoprotocol.states.*
import org.json.JSONArray
import org.json.JSONObject
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

// ---- The world of map "map" (names from the assets: object templates, NPC ids, item codes) ----
const val MAP = "map"
/** The client version it accepts; -Dpzo.server.version or PZO_SERVER_VERSION sets another (older clients get the mismatch reply). */
val VERSION = (System.getProperty("pzo.server.version") ?: System.getenv("PZO_SERVER_VERSION"))?.toIntOrNull() ?: 21
const val SPAWN_X = 8150f
const val SPAWN_Y = 7450f
const val BACKPACK = 60
const val STASH_SLOTS = 5 // small, so a player fills the personal stash
val ADMINS = setOf("admin", "keeper", "orwin")
val START_KIT = listOf("weapon_pistolet_1@0", "armor_jacket_3@3", "item_ammo_9x19*30", "item_medicine_chest*3", "device_mza",
    "item_chertezh", "item_maslenka", "item_pruzhina")
val AMMO = mapOf("shotgun" to "item_ammo_12x76", "machine_gun" to "item_ammo_7x62")
val LEVEL_REWARDS = listOf(
    5 to "item_medicine_chest_3*3", 10 to "weapon_pistolet_3", 15 to "item_repair_guns*5", 20 to "item_arm_rem*5",
    30 to "premium:7d", 50 to "donat:500", 70 to "armor_jacket_3 weapon_avtomat_2_forest", 100 to "premium:30d weapon_spas",
)
val BLESSINGS = listOf("", "premium:15m", "item_arm_rem", "item_repair_guns")
val DONATE = ("pda_forest:500 pda_blood:500 pda_city:500 mza_forest:500 mza_blood:500 mza_city:500 " +
    "device_radiomiter:500 device_mza_donat:3500 weapon_avtomat_2_city:1000 weapon_avtomat_2_forest:1000 " +
    "weapon_avtomat_3_city:3000 weapon_avtomat_3_forest:3000 weapon_ak107_city:4500 weapon_ak107_forest:4500 " +
    "premium_7d:250 premium_14d:500 premium_30d:900 armor_jacket_seva_medicine:3000 armor_jacket_r:6000")
    .split(" ").associate { it.substringBefore(':') to it.substringAfter(':').toInt() }

fun spawnWorld() {
    fun npc(type: String, x: Float, y: Float) = obj("Npc", 1 to "IDLE", 2 to x, 3 to y, 4 to 4.712389f, 5 to 0f, 12 to "", 18 to type)
    npc("barman", 7950f, 7550f) // shop 1, quest 1
    npc("tech", 8050f, 7550f) // weapon and armour repair
    npc("sklad", 8350f, 7600f) // personal stash 1
    npc("hunter", 8450f, 7500f) // reputation shop 1
    npc("pennant", 8550f, 7400f) // clan
    obj("Kaban", 1 to "IDLE", 2 to 8300f, 3 to 7200f, 4 to 0f, 5 to 0f, 9 to 100f, 10 to 100f, 18 to 1)
    newItem("item_medicine_chest")?.let { korob(8200f, 7400f, it) }
    obj("Stash", 1 to "root", 2 to 8000f, 3 to 7300f).items += listOfNotNull(newItem("item_ammo_9x19"), newItem("item_bint"), newItem("art_mgla"))
    obj("ArtifactSignal", 1 to "idle", 2 to 8100f, 3 to 7200f, 4 to "art_potok_t1_2", 5 to 1, 6 to -1)
}

// ---- Catalogue (items/items.json) and skills (skills/*.json) read from the assets ----
val assets = File(System.getProperty("pzo.assets") ?: "assets")
val catalogue: Map<String, JSONObject> = File(assets, "items/items.json").takeIf { it.exists() }
    ?.let { f -> JSONArray(f.readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }
    ?.associateBy { it.getString("itemId") } ?: emptyMap<String, JSONObject>().also { println("no items/items.json in $assets") }
val skillsData: Map<Int, JSONObject> = (File(assets, "skills").listFiles { f -> f.extension == "json" } ?: emptyArray())
    .map { JSONObject(it.readText()) }.associateBy { it.getInt("id") }

fun kind(code: String) = catalogue[code]?.optString("type") ?: ""

/** The boxes of map "map"'s static objects (the .pzomap objects with their templates' aabb): x, y, width, height. */
val walls: List<FloatArray> = File(assets, "maps/island/tilemap-cropped/$MAP.pzomap").takeIf { it.exists() }
    ?.let { JSONObject(it.readText()).getJSONArray("objects") }?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
    .flatMap { o -> File(assets, "maps/island/objects/${o.getString("obj")}.json").takeIf { it.exists() }
        ?.let { JSONObject(it.readText()).optJSONArray("aabb") }?.let { b -> (0 until b.length()).map { b.getJSONObject(it) } }.orEmpty()
        .map { floatArrayOf(o.getFloat("x") + it.getFloat("x"), o.getFloat("y") + it.getFloat("y"), it.getFloat("width"), it.getFloat("height")) } }

/** Where the segment from (x0, y0) to (x1, y1) first enters a wall box, or null. */
fun wallHit(x0: Float, y0: Float, x1: Float, y1: Float): Pair<Float, Float>? = walls.mapNotNull { (bx, by, bw, bh) ->
    var t0 = 0f; var t1 = 1f
    for ((p, d, lo, hi) in listOf(floatArrayOf(x0, x1 - x0, bx, bx + bw), floatArrayOf(y0, y1 - y0, by, by + bh))) {
        if (d == 0f) { if (p < lo || p > hi) return@mapNotNull null; continue }
        t0 = maxOf(t0, minOf((lo - p) / d, (hi - p) / d)); t1 = minOf(t1, maxOf((lo - p) / d, (hi - p) / d))
    }
    t0.takeIf { t0 <= t1 }
}.minOrNull()?.let { t -> x0 + (x1 - x0) * t to y0 + (y1 - y0) * t }

// ---- State ----
var nextItemId = 1
var nextObjId = 1
var nextMailId = 1
var nextExchangeId = 1

class Item(val id: Int, var type: String, var count: Int, var bullets: Int = 0, var dur: Int = 0, var durMax: Int = 0) {
    var chargeEnd = 0L
    fun bin() = ItemBin(id, type, count, bullets,
        if (kind(type) == "artifact") ((chargeEnd - System.currentTimeMillis()) / 1000).toInt().coerceAtLeast(0) else dur, durMax)
}

fun newItem(code: String, n: Int = 0): Item? = catalogue[code]?.let { t ->
    val d = if (t.getString("type") == "weapon" || t.getString("type") == "armor") t.optInt("dur", 1).coerceAtLeast(1) else 0
    Item(nextItemId++, code, if (n > 0) n else t.optInt("packsize", 1), t.optInt("bullets"), d, d)
}

class Obj(val id: Int, val type: String, val f: MutableMap<Int, Any>) {
    val items = mutableListOf<Item>()
}

class Mail(val id: Int, val from: String, val body: String, val money: Int, val item: String, val count: Int, val outgoing: Boolean) {
    var claimed = false
    var read = outgoing
    val created = System.currentTimeMillis()
    fun bin() = EntryBin(id, from, body, money, item, count, claimed, read, created, outgoing)
}

class Hero(val id: Int, val name: String, val password: String) {
    var x = SPAWN_X; var y = SPAWN_Y; var dir = 4.712389f; var state = "IDLE"; var speed = 150f
    var life = 100f; var maxLife = 100f; var money = 5000; var donat = 0; var repa = 0
    val exp = IntArray(3); val spent = IntArray(3)
    val skills = mutableListOf<Int>(); val quests = mutableListOf<Int>(); val questsDone = mutableListOf<Int>()
    val rewards = mutableListOf<Int>(); var blessingRound = 1
    val slots = arrayOfNulls<Item>(8) // gun, gloves, boots, armor, artifact 1..4
    val items = mutableListOf<Item>(); val fast = mutableListOf<Item>(); val stash = mutableListOf<Item>()
    val mail = mutableListOf<Mail>()
    var clan = ""; var pdaBg = "menu/pda.png"; var mzaBg = "mza/mza_bg.png"; var premiumUntil = 0L
    var ban: String? = null
    var diedAt = 0L; var waiting = false
    var squad: MutableList<Hero>? = null // leader first
    val invites = mutableSetOf<Int>()
    var ex: Exchange? = null

    val admin get() = name.lowercase() in ADMINS
    val premium get() = premiumUntil > System.currentTimeMillis()
    val dead get() = state == "Dead"
    val gun get() = slots[0]
    val level: Int get() = (1..100).last { levelExp(it) <= exp.sum() }
    val all get() = items + fast + slots.filterNotNull()
    fun find(id: Int) = all.firstOrNull { it.id == id }
    fun remove(it: Item) { items.remove(it); fast.remove(it); slots.indices.forEach { i -> if (slots[i] === it) slots[i] = null } }
    fun skin() = slots[3]?.let { catalogue[it.type]?.optString("skin") } ?: "default"
    fun gunType() = gun?.let { catalogue[it.type]?.optString("gunType") } ?: ""
    fun inv() = slots.map { it?.bin() ?: EmptyFieldBin() }.let {
        InventoryBin(it[0], it[1], it[2], it[3], it[4], it[5], it[6], it[7], items.map { i -> i.bin() }, fast.map { i -> i.bin() })
    }
    fun fields(): Map<Int, Any> = mapOf(1 to state, 2 to x, 3 to y, 4 to dir, 5 to speed, 7 to name, 9 to life, 10 to maxLife,
        11 to skin(), 12 to gunType(), 13 to 0f, 14 to 0f, 15 to 0f, 16 to 0f, 17 to 0f, 18 to 200, 23 to level,
        24 to (if (premium) 1 else 0), 25 to (if (waiting) 1 else 0), 30 to 200) + (if (clan.isEmpty()) emptyMap() else mapOf(8 to clan))
    fun data() = GetHeroDataResponseBin(id, quests.map { QuestBin(it) }, exp[0], skills.toList(), money, inv(), exp[1], exp[2],
        repa, donat, 200, pdaBg, mzaBg, 0, 0, 0, 0, level, premiumUntil, premium, spent[0], spent[1], spent[2],
        questsDone.toList(), rewards.toList(), 0, 0, 0, 0, 0, 0, "")

    /** Puts an item into the backpack; false when there is no room. */
    fun give(it: Item?): Boolean = it != null && items.size < BACKPACK && items.add(it)
}

/** Total experience needed for a level, the same table the client draws its progress bar with. */
fun levelExp(level: Int): Int {
    val e = intArrayOf(0, 1500, 3450, 6200, 8900, 10700, 13500, 15340, 18320, 22710, 25000).map { (it * 6.75f).toInt() }
    fun legacy(l: Int): Int {
        val i = if (l <= 10) 0 else (l - 1) / 10
        val l0 = maxOf(1, i * 10)
        return if (l <= 1) 0 else (e[i] + (l - l0).toDouble() / ((i + 1) * 10 - l0) * (e[i + 1] - e[i])).toInt()
    }
    var total = legacy(minOf(level, 15)); var add = legacy(16) - legacy(15)
    for (l in 16..level) { add += 90 + (l - 16) * 7; total += add }
    return total
}

class Exchange(val id: Int, val a: Hero, val b: Hero) {
    var open = false
    val offer = mutableMapOf<Hero, Pair<List<Int>, Int>>()
    val ready = mutableSetOf<Hero>()
    fun other(h: Hero) = if (h === a) b else a
}

val accounts = mutableMapOf<String, Hero>()
val world = mutableMapOf<Int, Obj>()
val nonces = mutableMapOf<Int, Int>()
val clans = mutableSetOf<String>()
val sessions = CopyOnWriteArrayList<Session>()
val lock = Any()
val timer = Executors.newSingleThreadScheduledExecutor()
val started = System.currentTimeMillis()
var timeOffset = 43200
var rain = false

fun obj(type: String, vararg f: Pair<Int, Any>) = Obj(nextObjId++, type, mutableMapOf(*f)).also { world[it.id] = it }
fun korob(x: Float, y: Float, item: Item) = obj("Korob", 2 to x, 3 to y, 4 to item.id, 5 to item.type).also { it.items += item }
fun gameTime() = Math.floorMod(timeOffset + (System.currentTimeMillis() - started) / 1000 * 12, 86400L).toInt()
fun later(ms: Long, block: () -> Unit) = timer.schedule({ synchronized(lock) { block() } }, ms, TimeUnit.MILLISECONDS)
fun bins(f: Map<Int, Any>): List<BincoInterface> =
    f.map { (k, v) -> when (v) { is Int -> IntFieldBin(k, v); is Float -> FloatFieldBin(k, v); else -> StringFieldBin(k, v.toString()) } }

// ---- Sessions ----
class Session(val socket: Socket) {
    var hero: Hero? = null
    var inGame = false
    private val out = LinkedBlockingQueue<ByteArray>()

    fun send(m: BincoInterface) { out.add(m.toMessage()) }

    fun run() {
        Thread {
            val o = DataOutputStream(socket.getOutputStream().buffered())
            try { while (true) { val b = out.take(); o.writeInt(b.size); o.write(b); if (out.isEmpty()) o.flush() } } catch (_: Exception) {}
        }.apply { isDaemon = true }.start()
        val i = DataInputStream(socket.getInputStream().buffered())
        try {
            while (true) {
                val len = i.readInt()
                if (len !in 0..16 * 1024 * 1024) break
                val bytes = ByteArray(len).also { i.readFully(it) }
                val m = try { BincoDecoder.decode(bytes) } catch (e: Exception) { println("undecodable frame: $e"); continue }
                synchronized(lock) {
                    try {
                        if (m is RequestWithIDBin) handle(this, m.request) { send(ResponseWithIDBin(m.id, it)) }
                        else handle(this, m) { send(it) }
                    } catch (e: Exception) { e.printStackTrace() }
                }
            }
        } catch (_: Exception) {}
        synchronized(lock) { logout(this); sessions.remove(this) }
        socket.close()
        out.add(ByteArray(0)) // ends the writer
    }
}

fun players() = sessions.filter { it.inGame }
fun online(id: Int) = players().firstOrNull { it.hero?.id == id }
fun sessionOf(h: Hero) = sessions.firstOrNull { it.hero === h }
fun pushAll(m: BincoInterface, except: Session? = null) = players().forEach { if (it !== except) it.send(m) }
fun push(h: Hero, m: BincoInterface) = sessionOf(h)?.takeIf { it.inGame }?.send(m)
fun hero(name: String) = accounts[name.lowercase()]

/** Changes fields of a map object (a hero or a world object) and tells everyone on the map. */
fun sync(id: Int, vararg f: Pair<Int, Any>) {
    world[id]?.f?.putAll(f)
    pushAll(SyncFieldsResponseBin(id, nonces.merge(id, 1, Int::plus)!!, bins(mapOf(*f))))
}

fun Hero.syncSelf(vararg keys: Int) = fields().let { all -> sync(id, *keys.map { it to all.getValue(it) }.toTypedArray()) }
fun Hero.syncInv() { push(this, SyncInventoryResponseBin(inv())) }
fun Hero.syncMoney() { push(this, RefreshMoneyResponseBin(money)) }

/** Puts the hero on a map: SwitchMap, its own NewObject, then the others; Time, Weather and inventory follow. */
fun enterGame(s: Session, h: Hero, map: String = MAP) {
    if (h.dead) { h.life = h.maxLife; h.x = SPAWN_X; h.y = SPAWN_Y }
    h.state = "IDLE"; h.waiting = false
    s.send(SwitchMapResponseBin(map))
    s.send(NewObjectResponseBin(h.id, "Player", bins(h.fields())))
    if (!s.inGame) pushAll(NewObjectResponseBin(h.id, "Player", bins(h.fields())), s)
    s.inGame = true
    if (map == MAP) players().mapNotNull { it.hero }.filter { it !== h }.forEach { s.send(NewObjectResponseBin(it.id, "Player", bins(it.fields()))) }
    if (map == MAP) world.values.forEach { s.send(NewObjectResponseBin(it.id, it.type, bins(it.f))) }
    h.squad?.let { sq -> sq.forEach { push(it, SquadStateResponseBin(sq[0].id, sq.map { m -> m.id }.toMutableList())) } }
    later(600) {
        if (!s.inGame || s.hero !== h) return@later
        s.send(TimeResponseBin(gameTime()))
        s.send(weather())
        s.send(SyncInventoryResponseBin(h.inv()))
        if (h.mail.any { !it.read }) s.send(NewMessageResponseBin())
        s.send(BesideChatMessageResponseBin(h.id, "@@BLESSING_OFFER|${h.blessingRound}"))
    }
}

fun logout(s: Session) {
    val h = s.hero ?: return
    if (s.inGame) pushAll(RemoveObjectFromMapResponseBin(h.id), s)
    s.inGame = false
    s.hero = null
    h.ex?.let { endExchange(it) }
    leaveSquad(h)
    h.invites.clear()
}

fun weather(): BincoInterface = WeatherStateResponseBin(rain, ((cos(gameTime() * 2 * Math.PI / 86400) + 1) / 2).toFloat())

// ---- Requests ----
fun authCode(login: String, password: String) = when {
    login.length !in 3..13 -> 3
    password.length !in 3..13 -> 4
    !login.all { it.isLetterOrDigit() || it == '_' } -> 1
    password.any { it.isWhitespace() || it.isISOControl() } -> 2
    else -> 0
}

fun handle(s: Session, m: BincoInterface, reply: (BincoInterface) -> Unit) {
    when (m) {
        is ConnectRequestBin -> reply(if (m.version == VERSION) ConnectResponseBin.SUCCESS
            else ConnectVersionMismatchBin(VERSION, "https://example.invalid/download"))
        is PingRequestBin -> reply(PongResponseBin())
        is DisconnectRequestBin -> logout(s)
        is CrashReportRequestBin -> println("crash report: ${m.report}")
        is RegistrationRequestBin -> {
            val c = authCode(m.login, m.password)
            reply(when {
                c != 0 -> RegistrationResponseBin.entries[c]
                hero(m.login) != null -> RegistrationResponseBin.USER_ALREADY_REGISTERED
                else -> {
                    val h = Hero(1000 + accounts.size, m.login, m.password)
                    START_KIT.forEach { k -> newItem(k.substringBefore('*').substringBefore('@'), k.substringAfter('*', "0").toInt())
                        ?.let { k.substringAfter('@', "").toIntOrNull()?.let { i -> h.slots[i] = it } ?: h.give(it) } }
                    accounts[m.login.lowercase()] = h
                    RegistrationResponseBin.SUCCESS
                }
            })
        }
        is LoginRequestBin -> {
            val c = authCode(m.login, m.password)
            val h = hero(m.login)
            reply(when {
                c != 0 -> LoginResponseBin.entries[c]
                h == null || h.password != m.password -> LoginResponseBin.USER_NOT_FOUND
                h.ban != null -> LoginBannedResponseBin(h.ban!!)
                s.hero === h -> LoginResponseBin.SUCCESS
                sessionOf(h) != null -> LoginResponseBin.USER_ALREADY_AUTHORIZED
                else -> { logout(s); s.hero = h; LoginResponseBin.SUCCESS }
            })
        }
        else -> {
            val h = s.hero ?: return reply(ErrorResponseBin())
            if (m is GetHeroDataRequestBin) { reply(h.data()); if (!s.inGame) enterGame(s, h); return }
            if (!s.inGame) return reply(ErrorResponseBin())
            game(s, h, m, reply)
        }
    }
}

fun game(s: Session, h: Hero, m: BincoInterface, reply: (BincoInterface) -> Unit) {
    when (m) {
        // movement and actions
        is MoveRequestBin -> { h.x = m.x; h.y = m.y; h.dir = m.direction; h.state = if (m.run) "Run" else "Move"
            h.speed = if (m.run) 250f else 150f; if (!h.dead) h.syncSelf(1, 2, 3, 4, 5) }
        // a far stop spot is a stale one from before a /tp: the server keeps its own
        is IdleRequestBin -> { val moved = h.x != m.x || h.y != m.y; if (hypot(m.x - h.x, m.y - h.y) < 200f) { h.x = m.x; h.y = m.y }
            if (!h.dead && (moved || h.state != "Sitting")) { h.state = "IDLE"; h.syncSelf(1, 2, 3) } } // a stop where one sits keeps one sitting
        is SitRequestBin -> if (!h.dead) { h.state = "Sitting"; h.syncSelf(1) }
        is ReloadRequestBin -> reload(h)
        is ShootAtTargetRequestBin -> shoot(h, m.targetId, m.aimDirection)
        is DropBoltBeginRequestBin -> {
            val (x, y, d) = Triple(h.x, h.y, h.dir)
            val b = obj("Bolt", 1 to "IDLE", 2 to x, 3 to y, 4 to 300f, 5 to d, 6 to 0f)
            pushAll(NewObjectResponseBin(b.id, b.type, bins(b.f)))
            for (k in 1..6) later(k * 100L) {
                sync(b.id, 1 to (if (k < 6) "Fly" else "IDLE"), 2 to x + cos(d) * 30f * k, 3 to y + sin(d) * 20f * k, 4 to 300f, 5 to d, 6 to k / 6f)
            }
            later(5000) { world.remove(b.id); pushAll(RemoveObjectFromMapResponseBin(b.id)) }
        }
        is UpItemRequestBin -> {
            val o = world[m.targetMapObject]?.takeIf { it.type == "Korob" || it.type == "ArtifactSignal" } ?: return
            if (!h.give(if (o.type == "Korob") o.items.first() else newItem(o.f[4] as String))) {
                push(h, BesideChatMessageResponseBin(h.id, "@@SHORT|Нет места в рюкзаке")); return
            }
            world.remove(o.id)
            pushAll(RemoveObjectFromMapResponseBin(o.id))
            h.items.last().let { s.send(UpItemResponseBin(it.id, it.type, it.count, it.bullets)) }
            h.syncInv()
        }
        // inventory
        is DropItemRequestBin -> {
            val item = h.find(m.itemId) ?: return h.syncInv()
            h.remove(item)
            val k = korob(h.x, h.y - 10f, item)
            pushAll(NewObjectResponseBin(k.id, k.type, bins(k.f)))
            h.syncInv(); h.syncSelf(11, 12)
        }
        is WearItemRequestBin -> { h.find(m.itemId)?.let { wear(h, it) }; h.syncInv(); h.syncSelf(11, 12) }
        is TakeOffItemRequestBin -> {
            h.find(m.itemId)?.takeIf { it !in h.items }?.let { h.remove(it); h.items += it }
            h.syncInv(); h.syncSelf(11, 12)
        }
        is UseItemToHimselfRequestBin -> {
            val item = h.find(m.itemId)?.takeIf { catalogue[it.type]?.optBoolean("usable") == true } ?: return h.syncInv()
            if (--item.count <= 0) h.remove(item)
            h.life = (h.life + 50f).coerceAtMost(h.maxLife); h.state = "UsingItem"
            h.syncSelf(1, 9); h.syncInv()
        }
        is SplitItemRequestBin -> {
            val item = h.items.firstOrNull { it.id == m.itemId }
            reply(when {
                item == null -> SplitItemResponseBin.NO_ITEM
                m.splitCount !in 1 until item.count -> SplitItemResponseBin.INVALID_COUNT
                !h.give(Item(nextItemId++, item.type, m.splitCount, item.bullets, item.dur, item.durMax)) -> SplitItemResponseBin.NO_SPACE
                else -> { item.count -= m.splitCount; SplitItemResponseBin.SUCCESS }
            })
            h.syncInv()
        }
        // trade
        is BuyItemRequestBin -> { reply(buy(h, m.traderId, m.itemType, m.quantity, false) as BuyItemResponseBin); h.syncInv(); h.syncMoney() }
        is BuyRepaItemRequestBin -> { reply(buy(h, m.traderId, m.itemType, m.quantity, true) as BuyRepaItemResponseBin); h.syncInv(); push(h, h.data()) }
        is SellItemRequestBin -> {
            h.items.firstOrNull { it.id == m.itemId }?.takeIf { world[m.traderId]?.type == "Npc" }?.let {
                h.remove(it); h.money += (catalogue[it.type]?.optInt("price") ?: 0) / 2 * it.count }
            reply(ErrorResponseBin()); h.syncInv(); h.syncMoney()
        }
        is TechRepairRequestBin -> {
            val item = h.slots[if (m.repairType == 2) 3 else 0]
            val cost = item?.let { (it.durMax - it.dur) * 5 } ?: 0
            reply(when {
                item == null -> TechRepairResponseBin.NO_TARGET
                item.dur >= item.durMax -> TechRepairResponseBin.NOT_NEEDED
                h.money < cost -> TechRepairResponseBin.NO_MONEY
                else -> { item.dur = item.durMax; h.money -= cost; TechRepairResponseBin.SUCCESS }
            })
            h.syncInv(); h.syncMoney()
        }
        // stashes
        is OpenStashRequestBin -> s.send(SyncStashResponseBin(h.stash.map { it.bin() }, STASH_SLOTS))
        is PutToStashRequestBin -> {
            h.items.firstOrNull { it.id == m.itemId }?.takeIf { h.stash.size < STASH_SLOTS }?.let { h.remove(it); h.stash += it }
            s.send(SyncStashResponseBin(h.stash.map { it.bin() }, STASH_SLOTS)); h.syncInv()
        }
        is TakeFromStashRequestBin -> {
            h.stash.firstOrNull { it.id == m.itemId }?.takeIf { h.give(it) }?.let { h.stash.remove(it) }
            s.send(SyncStashResponseBin(h.stash.map { it.bin() }, STASH_SLOTS)); h.syncInv()
        }
        is OpenWorldStashRequestBin -> world[m.stashId]?.let { s.send(SyncWorldStashResponseBin(it.id, it.items.map { i -> i.bin() })) }
        is TakeFromWorldStashRequestBin -> world[m.stashId]?.let { o ->
            o.items.firstOrNull { it.id == m.itemId }?.takeIf { h.give(it) }?.let { o.items.remove(it) }
            s.send(SyncWorldStashResponseBin(o.id, o.items.map { it.bin() })); h.syncInv()
        }
        // workbench
        is ArtifactSynthesisRequestBin -> {
            val input = listOf(m.itemId1, m.itemId2, m.itemId3, m.itemId4, m.itemId5).filter { it != 0 }.mapNotNull { h.items.firstOrNull { i -> i.id == it } }
            val type = input.firstOrNull()?.type ?: ""
            val step = listOf("_t1_2" to "_t2_1", "_t2_1" to "_t3", "_t3" to "_t4_4").firstOrNull { type.endsWith(it.first) }
            val out = step?.let { newItem(type.removeSuffix(it.first) + it.second) }
            val ok = out != null && input.all { it.type == type } && input.size == mapOf("_t1_2" to 5, "_t2_1" to 4, "_t3" to 3)[step!!.first]
            if (ok) { input.forEach { h.remove(it) }; h.give(out) }
            reply(if (ok) ArtifactSynthesisResponseBin.SUCCESS else ArtifactSynthesisResponseBin.FAIL); h.syncInv()
        }
        is ArtifactChargeRequestBin -> {
            val art = h.find(m.artifactId)?.takeIf { kind(it.type) == "artifact" }
            val mgla = h.items.firstOrNull { it.id == m.mglaItemId && it.type == "art_mgla" }
            if (art != null && mgla != null) { if (--mgla.count <= 0) h.remove(mgla); art.chargeEnd = System.currentTimeMillis() + 3_600_000 }
            reply(if (art != null && mgla != null) ArtifactChargeResponseBin.SUCCESS else ArtifactChargeResponseBin.FAIL); h.syncInv()
        }
        is WeaponModifyRequestBin -> {
            val w = h.find(m.preWeaponId)?.takeIf { kind(it.type) == "weapon" && kind(m.targetTypeItem) == "weapon" }
            w?.let { it.type = m.targetTypeItem }
            reply(if (w != null) WeaponModifyResponseBin.SUCCESS else WeaponModifyResponseBin.FAIL); h.syncInv(); h.syncSelf(12)
        }
        // exchange
        is NewExchangeRequestBin -> {
            val t = online(m.playerId)?.hero?.takeIf { it !== h && it.ex == null && h.ex == null } ?: return s.send(DismissExchangeResponseBin())
            val e = Exchange(nextExchangeId++, h, t)
            h.ex = e; t.ex = e
            s.send(NewExchangeResponseBin(e.id, t.name)); push(t, NewExchangeResponseBin(e.id, h.name))
        }
        is SubmitExchangeRequestBin -> h.ex?.takeIf { it.id == m.id && it.b === h }?.let { e ->
            e.open = true; push(e.a, SubmitExchangeRequestResponseBin()); push(e.b, SubmitExchangeRequestResponseBin()) }
        is DismissExchangeRequestBin -> h.ex?.let { endExchange(it) } ?: s.send(DismissExchangeResponseBin())
        is ExchangeItemsUpdateRequestBin -> h.ex?.takeIf { it.open }?.let { e ->
            val ids = m.itemsList.filter { id -> h.items.any { it.id == id } }
            e.offer[h] = ids to m.money.coerceIn(0, h.money)
            e.ready.clear()
            push(e.other(h), ExchangeItemsUpdateResponseBin(ids, e.offer[h]!!.second, ids.map { id -> h.items.first { it.id == id }.bin() }))
        }
        is ExchangeReadyRequestBin -> h.ex?.takeIf { it.open }?.let { e ->
            e.ready += h
            push(e.other(h), ExchangeReadyResponseBin())
            if (e.ready.size == 2) completeExchange(e)
        }
        is ExchangeUnreadyRequestBin -> h.ex?.let { e -> e.ready -= h; push(e.other(h), ExchangeUnreadyResponseBin()) }
        // squad
        is SquadInviteRequestBin -> {
            val t = online(m.playerId)?.hero
            when {
                t == null || t === h -> s.send(SquadErrorResponseBin("Игрок не найден"))
                t.squad != null -> s.send(SquadErrorResponseBin("Игрок уже в отряде"))
                h.squad != null && h.squad!![0] !== h -> s.send(SquadErrorResponseBin("Приглашать может только лидер"))
                else -> { t.invites += h.id; push(t, SquadInviteResponseBin(h.name, h.id)) }
            }
        }
        is SquadInviteAcceptRequestBin -> {
            val inviter = online(m.inviterPlayerId)?.hero
            if (!h.invites.remove(m.inviterPlayerId) || inviter == null || h.squad != null) return s.send(SquadErrorResponseBin("Приглашение устарело"))
            val sq = inviter.squad ?: mutableListOf(inviter).also { inviter.squad = it }
            sq += h; h.squad = sq
            sq.forEach { push(it, SquadStateResponseBin(sq[0].id, sq.map { m -> m.id }.toMutableList())) }
        }
        is SquadInviteDeclineRequestBin -> if (h.invites.remove(m.inviterPlayerId))
            online(m.inviterPlayerId)?.send(SquadErrorResponseBin("${h.name} отклонил приглашение"))
        is SquadLeaveRequestBin -> leaveSquad(h)
        is SquadKickRequestBin -> h.squad?.takeIf { it[0] === h }?.firstOrNull { it.id == m.playerId && it !== h }?.let { leaveSquad(it) }
        // chat and players
        is BesideChatMessageRequestBin -> if (m.text.startsWith("/")) command(h, m.text) else pushAll(BesideChatMessageResponseBin(h.id, m.text))
        is GlobalChatMessageRequestBin -> pushAll(GlobalChatMessageResponseBin(h.name, m.text))
        is OnWriteChatMessageRequestBin -> pushAll(OnWriteChatMessageResponseBin(h.id), s)
        is GetPlayerInfoRequestBin -> online(m.targetId)?.hero?.let { s.send(playerInfo(it)) }
        // mail
        is MessageToPlayerRequestBin -> {
            val t = hero(m.player)
            if (t != null) { mail(t, h.name, m.text); h.mail += Mail(nextMailId++, t.name, m.text, 0, "", 0, true) }
            reply(if (t == null) MessageToPlayerResponseBin.USER_NOT_FOUND else MessageToPlayerResponseBin.SUCCESS)
        }
        is GetMailboxRequestBin -> reply(GetMailboxResponseBin(h.mail.map { it.bin() }))
        is ClaimMailRequestBin -> {
            val ml = h.mail.firstOrNull { it.id == m.mailId && !it.outgoing }
            val item = ml?.takeIf { it.item.isNotEmpty() }?.let { newItem(it.item, it.count) }
            reply(when {
                ml == null -> ClaimMailResponseBin.NOT_FOUND
                ml.claimed -> ClaimMailResponseBin.ALREADY_CLAIMED
                ml.money == 0 && ml.item.isEmpty() -> ClaimMailResponseBin.NOTHING_TO_CLAIM
                item != null && !h.give(item) -> ClaimMailResponseBin.NO_SPACE
                else -> { ml.claimed = true; ml.read = true; h.money += ml.money; ClaimMailResponseBin.SUCCESS }
            })
            h.syncInv(); h.syncMoney()
        }
        is DeleteMailRequestBin -> reply(if (h.mail.removeIf { it.id == m.mailId }) DeleteMailResponseBin.SUCCESS else DeleteMailResponseBin.NOT_FOUND)
        is MarkMailReadRequestBin -> reply(h.mail.firstOrNull { it.id == m.mailId }?.let { it.read = true; MarkMailReadResponseBin.SUCCESS }
            ?: MarkMailReadResponseBin.NOT_FOUND)
        // quests, skills, rewards
        is StartQuestRequestBin -> reply(when {
            m.questId in h.quests -> StartQuestResponseBin.QUEST_ALREADY_EXIST
            m.questId in h.questsDone -> StartQuestResponseBin.CANT_TAKE
            else -> { h.quests += m.questId; StartQuestResponseBin.SUCCESS }
        })
        is EndQuestRequestBin -> reply(if (h.quests.remove(m.questId)) {
            if (QuestRepeatability.isOneTimeQuest(m.questId)) h.questsDone += m.questId
            h.repa += 100 // the reputation the reputation shop sells for
            push(h, BesideChatMessageResponseBin(h.id, "@@REPA|100")); push(h, h.data())
            EndQuestResponseBin.SUCCESS
        } else EndQuestResponseBin.NO_NEEDED_ITEMS)
        is AbandonQuestRequestBin -> reply(if (h.quests.remove(m.questId)) AbandonQuestResponseBin.SUCCESS else AbandonQuestResponseBin.NOT_ACTIVE)
        is LearnSkillRequestBin -> {
            val d = skillsData[m.skill]
            val b = d?.getInt("branch")?.coerceIn(0, 2) ?: 0
            reply(when {
                m.skill in h.skills -> LearnSkillResponseBin.ALREADY_LEARNED
                d == null || h.exp[b] - h.spent[b] < d.getInt("price") || h.level < d.optInt("minLevel") -> LearnSkillResponseBin.NOT_ENOUGH_EXP
                else -> { h.skills += m.skill; h.spent[b] += d.getInt("price"); LearnSkillResponseBin.SUCCESS }
            })
        }
        is LevelRewardClaimRequestBin -> {
            val r = LEVEL_REWARDS.getOrNull(m.index)
            val code = when {
                r == null || h.level < r.first -> 3
                m.index in h.rewards -> 2
                !grant(h, r.second) -> 4
                else -> { h.rewards += m.index; 0 }
            }
            reply(LevelRewardClaimResponseBin(code, h.rewards.toList())); h.syncInv()
        }
        is BlessingPickRequestBin -> {
            if (m.roundId != h.blessingRound || m.slot !in 0..5) return reply(BlessingPickResponseBin(1, m.slot, emptyList()))
            val cards = List(6) { (1..3).random() }
            if (!grant(h, BLESSINGS[cards[m.slot]])) return reply(BlessingPickResponseBin(3, m.slot, emptyList()))
            h.blessingRound++
            reply(BlessingPickResponseBin(0, m.slot, cards)); h.syncInv(); h.syncSelf(24)
        }
        is DonateBuyRequestBin -> {
            val price = DONATE[m.code]
            s.send(when {
                price == null -> DonateBuyResponseBin(false, h.donat, "Товар не найден")
                h.donat < price -> DonateBuyResponseBin(false, h.donat, "Недостаточно аномалитов")
                !grant(h, when (m.type) { "pda_bg" -> "pda:${m.code}"; "mza_bg" -> "mza:${m.code}"
                    "premium" -> "premium:" + m.code.removePrefix("premium_"); else -> m.code }) ->
                    DonateBuyResponseBin(false, h.donat, "Нет места в рюкзаке")
                else -> { h.donat -= price; DonateBuyResponseBin(true, h.donat, "Покупка совершена") }
            })
            h.syncInv(); h.syncSelf(24)
        }
        // death
        is DeadDecisionRequestBin -> reply(when {
            !h.dead -> DeadDecisionResponseBin.INVALID_STATE
            m.action == 2 -> { h.waiting = true; h.syncSelf(25); val t = h.diedAt
                later(30_000) { if (h.dead && h.diedAt == t) respawn(h) }; DeadDecisionResponseBin.SUCCESS }
            System.currentTimeMillis() - h.diedAt < (if (h.premium) 5_000 else 10_000) -> DeadDecisionResponseBin.TOO_EARLY
            else -> { respawn(h); DeadDecisionResponseBin.SUCCESS }
        })
        is RevivePlayerRequestBin -> {
            val t = online(m.targetPlayerId)?.hero
            reply(when {
                t == null || t === h -> RevivePlayerResponseBin.INVALID_TARGET
                !t.dead || !t.waiting -> RevivePlayerResponseBin.TARGET_NOT_WAITING
                else -> { t.state = "IDLE"; t.waiting = false; t.life = t.maxLife / 2; t.syncSelf(1, 9, 25); RevivePlayerResponseBin.SUCCESS }
            })
        }
        is CreateNewClanRequestBin -> reply(when {
            m.clanName.isBlank() || m.clanName.lowercase() in clans -> CreateNewClanResponseBin.CLAN_ALREADY_EXIST
            m.clanName.length > 16 -> CreateNewClanResponseBin.SO_LONG_CLAN_NAME
            h.clan.isNotEmpty() -> CreateNewClanResponseBin.PLAYER_HAS_CLAN
            else -> { clans += m.clanName.lowercase(); h.clan = m.clanName; h.syncSelf(8); CreateNewClanResponseBin.SUCCESS }
        })
        is AdminPanelRequestBin -> reply(admin(h, m))
        else -> { println("no answer for ${m.javaClass.simpleName}"); reply(ErrorResponseBin()) }
    }
}

fun wear(h: Hero, item: Item) {
    val slot = when (kind(item.type)) {
        "weapon" -> 0
        "armor" -> 3
        "artifact" -> listOfNotNull(4, 5, 6.takeIf { 31 in h.skills }, 7.takeIf { 32 in h.skills }).firstOrNull { h.slots[it] == null } ?: return
        else -> { if (item in h.items && h.fast.size < 4) { h.items -= item; h.fast += item }; return }
    }
    h.slots[slot]?.let { old -> h.items += old }
    h.remove(item)
    h.slots[slot] = item
}

fun buy(h: Hero, trader: Int, code: String, quantity: Int, repa: Boolean): BincoInterface {
    val t = catalogue[code]?.takeIf { world[trader]?.type == "Npc" }
    val n = if (quantity > 0) quantity else t?.optInt("packsize", 1) ?: 1
    val cost = (t?.optInt("price") ?: 0) * n
    return when {
        t == null -> if (repa) BuyRepaItemResponseBin.INVALID else BuyItemResponseBin.INVALID
        (if (repa) h.repa else h.money) < cost -> if (repa) BuyRepaItemResponseBin.NO_REPA else BuyItemResponseBin.NO_MONEY
        !h.give(newItem(code, n)) -> if (repa) BuyRepaItemResponseBin.NO_SPACE else BuyItemResponseBin.NO_SPACE
        repa -> { h.repa -= cost; BuyRepaItemResponseBin.SUCCESS }
        else -> { h.money -= cost; BuyItemResponseBin.SUCCESS }
    }
}

/** Gives what a reward text names: "code", "code*n", "premium:7d" / "premium:15m", "donat:n", "exp:n", "skill:id", "pda:x", "mza:x". */
fun grant(h: Hero, spec: String): Boolean {
    val parts = spec.split(" ").filter { it.isNotEmpty() }
    if (h.items.size + parts.count { ':' !in it } > BACKPACK) return false
    for (p in parts) {
        val v = p.substringAfter(':')
        when (p.substringBefore(':', "")) {
            "premium" -> h.premiumUntil = maxOf(h.premiumUntil, System.currentTimeMillis()) +
                v.dropLast(1).toLong() * (if (v.endsWith("m")) 60_000L else 86_400_000L)
            "donat" -> h.donat += v.toInt()
            "exp" -> h.exp[0] += v.toInt()
            "skill" -> h.skills += v.toInt()
            "pda" -> h.pdaBg = "menu/$v.png"
            "mza" -> h.mzaBg = "mza/mza_bg_${v.removePrefix("mza_")}.png"
            else -> h.give(newItem(p.substringBefore('*'), p.substringAfter('*', "0").toInt()))
        }
    }
    return true
}

fun reload(h: Hero) {
    val g = h.gun ?: return
    var need = (catalogue[g.type]?.optInt("oboima") ?: 0) - g.bullets
    val ammo = AMMO[h.gunType()] ?: "item_ammo_9x19"
    for (a in (h.items + h.fast).filter { it.type == ammo }) {
        val n = minOf(a.count, need)
        if (n <= 0) break
        a.count -= n; g.bullets += n; need -= n
        if (a.count <= 0) h.remove(a)
    }
    h.state = "Reloading"; h.syncSelf(1)
    push(h, RefreshBulletsResponseBin(g.bullets, g.dur, g.durMax)); h.syncInv()
}

fun shoot(h: Hero, targetId: Int, aim: Float) {
    val g = h.gun ?: return
    if (h.dead) return
    if (g.bullets <= 0) { push(h, RefreshBulletsResponseBin(g.bullets, g.dur, g.durMax)); return }
    g.bullets--; g.dur = (g.dur - 1).coerceAtLeast(0)
    val t = catalogue.getValue(g.type)
    val range = t.optInt("dalnostrel", 300).toFloat()
    // Targets: living mobs and other heroes; the one asked for, else the nearest within 0.35 rad of the aim.
    val targets = world.values.filter { it.f[9] != null && it.f[1] != "Dead" }.map { Triple(it.id, it.f[2] as Float, it.f[3] as Float) } +
        players().mapNotNull { it.hero }.filter { it !== h && !it.dead }.map { Triple(it.id, it.x, it.y) }
    val hit = targets.filter { hypot(it.second - h.x, it.third - h.y) <= range }.let { near ->
        near.firstOrNull { it.first == targetId } ?: near.filter {
            val d = atan2(it.third - h.y, it.second - h.x) - aim
            kotlin.math.abs(atan2(sin(d), cos(d))) < 0.35f
        }.minByOrNull { hypot(it.second - h.x, it.third - h.y) }
    }
    val ex = hit?.second ?: (h.x + cos(aim) * range)
    val ey = hit?.third ?: (h.y + sin(aim) * range)
    val wall = wallHit(h.x, h.y, ex, ey)
    pushAll(ShootResponseBin(h.id, h.x, h.y, wall?.first ?: ex, wall?.second ?: ey, h.gunType(), if (wall == null) hit?.first ?: 0 else 0))
    push(h, RefreshBulletsResponseBin(g.bullets, g.dur, g.durMax))
    if (wall != null) { pushAll(ShootObstacleHitResponseBin(wall.first, wall.second)); return }
    if (hit == null) { push(h, ShootMissResponseBin(0, ex, ey)); return }
    val damage = t.optInt("damage", 10).toFloat()
    val o = world[hit.first]
    if (o != null) {
        val life = ((o.f[9] as Float) - damage).coerceAtLeast(0f)
        if (life > 0) sync(o.id, 9 to life, 20 to "-${damage.toInt()}")
        else { sync(o.id, 9 to 0f, 1 to "Dead"); later(15_000) { sync(o.id, 9 to o.f[10]!!, 1 to "IDLE") } }
    } else accounts.values.first { it.id == hit.first }.let { v ->
        v.life = (v.life - damage).coerceAtLeast(0f)
        v.slots[3]?.let { it.dur = (it.dur - 1).coerceAtLeast(0); push(v, RefreshArmorDurResponseBin(it.dur, it.durMax)) }
        if (v.life > 0) sync(v.id, 9 to v.life, 20 to "-${damage.toInt()}") else kill(v)
    }
}

fun kill(v: Hero) {
    v.life = 0f; v.state = "Dead"; v.diedAt = System.currentTimeMillis(); v.waiting = false
    v.syncSelf(1, 9, 25)
}

fun respawn(h: Hero) {
    h.state = "IDLE"; h.life = h.maxLife; h.waiting = false; h.x = SPAWN_X; h.y = SPAWN_Y
    h.syncSelf(1, 2, 3, 9, 25)
}

fun mail(t: Hero, from: String, text: String, money: Int = 0, item: String = "", count: Int = 0) {
    t.mail += Mail(nextMailId++, from, text, money, item, count, false)
    push(t, NewMessageResponseBin())
}

fun endExchange(e: Exchange) {
    listOf(e.a, e.b).forEach { it.ex = null; push(it, DismissExchangeResponseBin()) }
}

fun completeExchange(e: Exchange) {
    val moved = listOf(e.a, e.b).associateWith { h ->
        val (ids, money) = e.offer[h] ?: (emptyList<Int>() to 0)
        ids.mapNotNull { id -> h.items.firstOrNull { it.id == id } } to money.coerceAtMost(h.money)
    }
    if (moved.any { (h, m) -> e.other(h).items.size + m.first.size > BACKPACK }) return endExchange(e)
    moved.forEach { (h, m) ->
        h.items -= m.first.toSet(); h.money -= m.second
        e.other(h).items += m.first; e.other(h).money += m.second
    }
    listOf(e.a, e.b).forEach { h ->
        h.ex = null
        push(h, SubmitExchangeResponseBin(moved.getValue(e.other(h)).first.map { it.bin() }, h.money))
        h.syncInv()
    }
}

fun leaveSquad(h: Hero) {
    val sq = h.squad ?: return
    sq -= h; h.squad = null
    push(h, SquadStateResponseBin(-1, mutableListOf()))
    if (sq.size == 1) { sq[0].squad = null; push(sq[0], SquadStateResponseBin(-1, mutableListOf())); return }
    sq.forEach { push(it, SquadStateResponseBin(sq[0].id, sq.map { m -> m.id }.toMutableList())) }
}

fun playerInfo(t: Hero): GetPlayerInfoResponseBin {
    val g = t.gun?.let { catalogue[it.type] }
    val a = t.slots[3]?.let { catalogue[it.type] }
    fun code(i: Int) = t.slots[i]?.type ?: ""
    fun charge(i: Int) = (t.slots[i]?.bin()?.dur ?: 0)
    return GetPlayerInfoResponseBin(t.id, t.name, t.skin(), t.life, t.maxLife, 200, code(0), code(1), code(2), code(3),
        a?.optInt("fizarmor") ?: 0, a?.optInt("ellarmor") ?: 0, a?.optInt("pullarmor") ?: 0, code(4), code(5), code(6), code(7),
        t.premium, t.level, g?.optInt("damage")?.toFloat() ?: 0f, g?.optInt("perezaradka")?.toFloat() ?: 0f, g?.optInt("dalnostrel") ?: 0,
        g?.optDouble("skorostrel")?.toFloat() ?: 0f, g?.optDouble("accuracy", 1.0)?.toFloat() ?: 0f, 0f, 1f, false, 150f, 250f,
        t.skills.joinToString(","), charge(4), charge(5), charge(6), charge(7))
}

fun admin(h: Hero, m: AdminPanelRequestBin): AdminPanelResponseBin {
    if (!h.admin) return AdminPanelResponseBin(false, "Нет прав")
    if (m.operation == AdminPanelOperations.ONLINE_STATS) return AdminPanelResponseBin(true, players().size.toString())
    val t = if (m.targetPlayerName.isBlank()) h else hero(m.targetPlayerName) ?: return AdminPanelResponseBin(false, "Игрок не найден")
    val n = m.intParam1
    val text = when (m.operation) {
        AdminPanelOperations.BAN -> { t.ban = m.stringParam.ifBlank { "Вы заблокированы" }; sessionOf(t)?.let { kick(it, t.ban!!) }; "Забанен ${t.name}" }
        AdminPanelOperations.UNBAN -> { t.ban = null; "Разбанен ${t.name}" }
        AdminPanelOperations.GIVE_ITEM -> { if (catalogue[m.stringParam] == null) return AdminPanelResponseBin(false, "Нет предмета ${m.stringParam}")
            mail(t, "Администрация", "Выдан предмет", 0, m.stringParam, n); "Предмет ${m.stringParam} x$n отправлен почтой" }
        AdminPanelOperations.GIVE_MONEY -> { t.money += n; t.syncMoney(); "Выдано $n р." }
        AdminPanelOperations.GIVE_DONAT -> { t.donat += n; push(t, t.data()); "Выдано $n аномалитов" }
        in 5..7 -> { t.exp[m.operation - 5] += n; push(t, t.data()); t.syncSelf(23); "Выдано $n опыта" }
        AdminPanelOperations.SEND_MAIL -> { mail(t, "Администрация", m.stringParam, n); "Письмо отправлено" }
        else -> return AdminPanelResponseBin(false, "Неизвестная операция ${m.operation}")
    }
    return AdminPanelResponseBin(true, text)
}

fun kick(s: Session, message: String) { s.send(LoginBannedResponseBin(message)); logout(s) }

/** Admin commands typed in the local chat; they push the server-driven world events. */
fun command(h: Hero, line: String) {
    val a = line.trim().split(Regex("\\s+"))
    fun say(t: String) { push(h, BesideChatMessageResponseBin(h.id, "@@SHORT|$t")) }
    if (!h.admin) return say("Нет прав")
    val target = if (a.size > 1) hero(a[1]) else h
    when (a[0]) {
        "/time" -> { timeOffset = 0; timeOffset = (a.getOrNull(1)?.toIntOrNull() ?: 0) - gameTime()
            pushAll(TimeResponseBin(gameTime())); pushAll(weather()) }
        "/rain" -> { rain = !rain; pushAll(weather()) }
        "/emission" -> a.getOrNull(1)?.toIntOrNull()?.let { pushAll(EmissionStateResponseBin(it, 30f, false)) }
            ?: (1..5).forEach { i -> later((i - 1) * 10_000L) { pushAll(EmissionStateResponseBin(i % 5, (5 - i) * 10f, false)) } }
        "/kick" -> target?.let(::sessionOf)?.let { kick(it, a.drop(2).joinToString(" ").ifBlank { "Вы отключены администратором" }) }
        "/kill" -> if (target != null && sessionOf(target)?.inGame == true) kill(target)
        "/map" -> sessionOf(h)?.let { enterGame(it, h, a.getOrNull(1) ?: MAP) }
        "/give" -> { grant(h, a.drop(1).joinToString(" ")); push(h, h.data()); h.syncSelf(23) }
        "/tp" -> { h.x = a[1].toFloat(); h.y = a[2].toFloat(); h.state = "IDLE"; h.syncSelf(1, 2, 3) }
        else -> return say("Команды: /time <сек>, /rain, /emission [0-4], /kick <ник> [текст], /kill [ник], /map [id], /give <что>, /tp <x> <y>")
    }
    say("OK ${a[0]}")
}

fun main() {
    val port = (System.getProperty("pzo.server.port") ?: System.getenv("PZO_SERVER_PORT"))?.toIntOrNull() ?: 4041
    spawnWorld()
    timer.scheduleAtFixedRate({ synchronized(lock) { pushAll(TimeResponseBin(gameTime())); pushAll(weather()) } }, 30, 30, TimeUnit.SECONDS)
    val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    println("stand-in server on 127.0.0.1:$port, ${catalogue.size} items, ${skillsData.size} skills, assets $assets")
    while (true) {
        val s = Session(server.accept().apply { tcpNoDelay = true })
        sessions += s
        Thread { s.run() }.apply { isDaemon = true }.start()
    }
}
