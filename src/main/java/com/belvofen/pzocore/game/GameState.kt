/*
 * Holds the client's game session: the server connection, the hero, map and object data, queued
 * world effects, HUD flags and the minimap texture. onCreate hands server responses to a
 * HandlersRouter built with this instance. Loading methods put their work on
 * appContext.contextCalls through contextCall, so it runs later rather than inside the caller. A
 * typical order is preloadResources (dynamic, then static objects), then loadMap, then
 * loadTileMap, which rebuilds the minimap from the map, tile textures and static objects.
 * applyHeroData copies a server hero snapshot into Hero and clears the previous session's caches
 * when the player id changes.
 */
package com.belvofen.pzocore.game

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.glutils.FrameBuffer
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.utils.Array
import com.belvofen.pzocore.AppContext
import com.belvofen.pzocore.AppListener
import com.belvofen.pzocore.connection.Connection
import com.belvofen.pzocore.entities.Exchange
import com.belvofen.pzocore.entities.Hero
import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.handlers.HandlersRouter
import com.belvofen.pzocore.importers.ResourceLoader
import com.belvofen.pzocore.importers.TileMediaData
import com.belvofen.pzocore.mapobjects.StaticMapObject
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.processors.ObjectDistanceProcessor
import com.belvofen.pzocore.processors.RemoteObjectProcessor
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzocore.repos.ResourcesRepo
import com.belvofen.pzocore.repos.SkillsRepo
import com.belvofen.pzocore.screens.HeroDataLoadAction
import com.belvofen.pzocore.screens.ScreenManager
import com.belvofen.pzocore.security.AssetIntegrityVerifier
import com.belvofen.pzocore.ui.hud.Hud
import com.belvofen.pzocore.utils.FontSerializer
import com.belvofen.pzocore.utils.toModel
import com.belvofen.pzoprotocol.GetHeroDataRequestBin
import com.belvofen.pzoprotocol.GetHeroDataResponseBin
import com.belvofen.pzoprotocol.GetPlayerInfoResponseBin
import com.belvofen.pzoprotocol.postal.GetMailboxResponseBin
import com.belvofen.pzoresources.PzoMap
import com.belvofen.pzoresources.PzoObject
import com.belvofen.pzoresources.items.Impl
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.random.Random

/**
 * Is an AppListener: onCreate sets up skin, connection, repositories and screens, and onDispose
 * closes the connection.
 */
class GameState(private val appContext: AppContext) : AppListener {
    /**
     * Backs activeLocalControllers, getNearbyObject and getLocalObjectsInRadius below;
     * applyHeroData releases it when the account changes.
     */
    val objectDistanceProcessor = ObjectDistanceProcessor()
    /**
     * Backs remoteControllers and is where the hero's own Player is looked up by playerId; cleared
     * when the account changes.
     */
    val remoteObjectProcessor = RemoteObjectProcessor()
    var worldCamera: OrthographicCamera? = null
    lateinit var skin: Skin
    var hud: Hud? = null

    // --- Персональный HUD-трекер активного квеста ---
    // Значение хранит id квеста, который считается активным для HUD (таскбар).
    var hudTrackedQuestId: Int = -1

    // --- Почта (живой снимок с сервера) ---
    @Volatile
    var mailboxEntries: List<MailboxEntryUi> = emptyList()

    // --- Всплывающие цифры урона/лечения над мобом ---
    val floatingNumbers = arrayListOf<FloatingNumber>()
    /**
     * Only declared here; nothing in this class reads or writes it.
     */
    val lastLifeCache = hashMapOf<Int, Float>() // objectId -> life
    /**
     * Its response listener is set in onCreate before create() is called, onDispose disposes it,
     * and ping reads from it.
     */
    val connection = Connection()
    /**
     * Replaced by a fresh Time() every time applyHeroData creates a new Hero.
     */
    var worldstate: Time? = null
    var weatherState: WeatherState = WeatherState()
    /**
     * Stays null until the first applyHeroData and is replaced whenever the incoming id differs
     * from the current hero's playerId.
     */
    var hero: Hero? = null
    var pendingKickBanMessage: String? = null

    /**
     * Thread-safe queue of pending Sync entries; each Sync carries its own mutable retries
     * counter.
     */
    val syncMapObjectsQueue = ConcurrentLinkedQueue<Sync>()
    var exchange: Exchange? = null

    // --- Обмен ---
    var exchangeRequestPending: Boolean = false
    /**
     * Stays 0 until an exchange request sets it, which this class does not do.
     */
    var exchangeRequestId: Int = 0
    /**
     * Defaults to an empty string rather than null while no request is pending.
     */
    var exchangeRequestPlayerName: String = ""
    var exchangeOpenPending: Boolean = false
    var exchangeUiDirty: Boolean = false

    // --- Отряд ---
    var squadLeaderId: Int = -1
    /**
     * Emptied together with the invite fields by resetSquadAndInviteState; -1 in squadLeaderId
     * means no squad.
     */
    val squadMemberIds: MutableSet<Int> = mutableSetOf()

    // --- Приглашение от другого игрока ---
    var squadInvitePending: Boolean = false
    /**
     * Reset to "" and -1 by resetSquadAndInviteState, which also runs when the account changes.
     */
    var squadInviteFromName: String = ""
    var squadInviteFromPlayerId: Int = -1

    var blessingOfferRoundId: Int = 0

    // Снимок последнего GetPlayerInfoResponseBin.
    var viewedPlayerInfo: GetPlayerInfoResponseBin? = null
    /**
     * -1 means no player is being viewed.
     */
    var viewedPlayerId: Int = -1

    /**
     * Concurrent queues, so entries can be added from one thread and drained from another.
     */
    val messagesPool = ConcurrentLinkedQueue<MapObjectMessage>()

    val globalMessagesPool = ConcurrentLinkedQueue<GlobalMessage>()

    // --- Мировые эффекты ---
    val bulletsPool = ConcurrentLinkedQueue<Bullet>()
    /**
     * Shell casings, hit sparks and blood drops are queued the same way as bullets; each entry is
     * immutable and carries its own ttl.
     */
    val casingsPool = ConcurrentLinkedQueue<Casing>()
    val hitSparksPool = ConcurrentLinkedQueue<HitSpark>()
    val bloodDropsPool = ConcurrentLinkedQueue<BloodDrop>()

    /**
     * Only stored here; the code that applies the recoil offset to the camera is elsewhere.
     */
    var cameraRecoilX: Float = 0f
    var cameraRecoilY: Float = 0f

    /**
     * Replaced by loadMap; getCellTypeByCoords, rebuildMinimap and loadTileMap return early while
     * it is null.
     */
    var map: PzoMap? = null                  // карта
    var currentMapId: String = "map"
    /**
     * Set only by loadTileMap, which needs map to be loaded first.
     */
    var tileMap: TileMediaData? = null       // тайлмап — требует явной загрузки


    /**
     * Keyed by PzoObject name; loadStaticObjects swaps in a whole new map instead of merging into
     * this one.
     */
    var staticObjects = hashMapOf<String, PzoObject>()

    /**
     * getPlayerIdleFrame looks up entries under the key "player_" + skin.
     */
    var dynamicObjects = hashMapOf<String, PzoObject>() // динамические объекты мира


    // --- Мини-карта ---
    var minimapRegion: TextureRegion? = null
    /**
     * Unflipped region over the minimap FBO texture; minimapRegion is the vertically flipped copy
     * of it.
     */
    var minimapRegionRaw: TextureRegion? = null
    /**
     * Owned by this class: rebuildMinimap disposes the old buffer and allocates a new one on every
     * call.
     */
    private var minimapFbo: FrameBuffer? = null
    /**
     * Starting value only: rebuildMinimap lowers it until it divides both cell sizes evenly, and
     * does not write the result back.
     */
    var minimapDownscale: Int = 2 // масштаб уменьшения для быстрого построения и лёгкого рендера
    /**
     * World-pixel size and origin of the area the minimap covers, all set by rebuildMinimap.
     */
    var minimapWorldWidth: Int = 0
    var minimapWorldHeight: Int = 0
    var minimapOriginWorldX: Int = 0
    var minimapOriginWorldY: Int = 0


    /**
     * Set by the loaders; a true flag is trusted only while the matching map is also non-empty.
     */
    var staticObjectsLoaded: Boolean = false
    var dynamicObjectsLoaded: Boolean = false

    /**
     * Built with this instance during construction; its init() runs last in onCreate.
     */
    val screenManager: ScreenManager = ScreenManager(appContext, this)

    var needOpenExchangeDialog: Boolean = false

    var pendingHudMessage: String?=null

    /**
     * Concurrent queue of HudPopup variants waiting to be shown.
     */
    val hudPopups = ConcurrentLinkedQueue<HudPopup>()

    var inSynthesisZone: Boolean = false

    var inWorkbenchZone: Boolean = false
    /** Координаты подсказки верстака в мире. */
    var workbenchHintWorldX: Float = 8270f
    /**
     * Fixed world-space default; nothing in this class updates it.
     */
    var workbenchHintWorldY: Float = 7490f

    // --- Эмиссия ---
    var emissionPhase: Int = 0
    /**
     * Emission phase data is only held here; comparing lastEmissionPhase with emissionPhase is
     * left to other code.
     */
    var emissionSecRemaining: Float = 0f
    var emissionInShelter: Boolean = true
    var emissionPreWarningShown: Boolean = false
    var lastEmissionPhase: Int = 0
    var emissionPhaseShakeBurst: Pair<Float, Float>? = null

    /**
     * Built with this instance; onCreate installs route() as the connection's response listener.
     */
    val responseHandler = HandlersRouter(this)

    // --- Персональный стеш ---
    val personalStashItems: Array<Impl> = Array()
    /**
     * Reset to 100 and the items cleared when applyHeroData sees a different player id.
     */
    var personalStashMaxSlots: Int = 100

    // --- Мировой лут-стеш ---
    var lastOpenStashNpcId: Int = 0
    /** id открытого сейчас мирового стеша. */
    var currentWorldStashId: Int = 0
    /** Предметы текущего открытого мирового стеша. */
    val currentWorldStashItems: Array<Impl> = Array()
    /** Текст трекера мирового стеша в HUD. */
    var activeWorldStashText: String? = null
    /** Абсолютное время (ms) истечения текущего мирового стеша. */
    var activeWorldStashExpireAtMs: Long = 0L

    /**
     * Recomputed from the processor on every read; no copy is kept here.
     */
    val activeLocalControllers: Map<Int, MapObject> get() = objectDistanceProcessor.getActiveLocalControllers()
    fun getNearbyObject(): MapObject? = objectDistanceProcessor.nearby

    val remoteControllers: Map<Int, MapObject> get() = remoteObjectProcessor.activeRemoteControllers
    /**
     * Delegates the radius search to objectDistanceProcessor.
     */
    fun getLocalObjectsInRadius(x: Float, y: Float, radius: Float): Collection<MapObject> =
        objectDistanceProcessor.getLocalObjectsInRadius(x, y, radius)

    /** Применяет присланный сервером список писем. */
    fun applyMailboxSnapshot(resp: GetMailboxResponseBin) {
        // Builds a new list and assigns it in one write, so readers of the @Volatile field see
        // either the old snapshot or the new one, never a half-built list.
        mailboxEntries = resp.messages.map {
            MailboxEntryUi(
                id = it.id,
                from = it.from,
                body = it.body,
                money = it.money,
                itemType = it.itemType,
                itemCount = it.itemCount,
                claimed = it.claimed,
                read = it.read,
                createdMs = it.createdMs,
                outgoing = it.outgoing
            )
        }

    }

    /** Добавляет произвольный всплывающий текст над объектом. */
    fun addFloatingText(x: Float, y: Float, text: String, color: Color) {
        // Adds random jitter so stacked texts don't overlap: the x offset is in [-10,10), the y
        // offset in [-18,-10), the upward speed in [16,28), and each text lives 1.15 s.
        floatingNumbers.add(
            FloatingNumber(
                x = x + (-10f + Random.nextFloat() * 20f),
                y = y + (-18f + Random.nextFloat() * 8f),
                vy = 16f + Random.nextFloat() * 12f,
                text = text,
                color = color,
                ttl = 1.15f
            )
        )
    }

    /** Добавляет цифру («+69» при лечении, «-10» при уроне) над объектом. */
    fun addFloatingNumber(x: Float, y: Float, value: Int, isHeal: Boolean) {
        // The sign comes only from isHeal, and value is printed as given.
        val text = if (isHeal) "+$value" else "-$value"
        // Heals are shown in green and damage in red; a new Color is created per call.
        val color = if (isHeal) Color(0.30f, 1.0f, 0.30f, 1f) else Color(1.0f, 0.25f, 0.25f, 1f)
        floatingNumbers.add(
            FloatingNumber(
                x = x + (-10f + Random.nextFloat() * 20f),
                y = y + (-18f + Random.nextFloat() * 8f),
                vy = 16f + Random.nextFloat() * 12f,
                text = text,
                color = color,
                ttl = 1.15f
            )
        )
    }

    /** Обновляет перемещение и удаление «+10». */
    fun updateFloatingNumbers(delta: Float) {
        // Walks by index and advances only when it keeps an element, because removeAt shifts the
        // next element into slot i.
        var i = 0
        while (i < floatingNumbers.size) {
            val n = floatingNumbers[i]
            n.ttl -= delta
            n.y += n.vy * delta
            // Gravity of 22 per second squared slows the rise: with vy = 16, the text stops
            // climbing after about 0.73 s and sinks until its 1.15 s ttl ends.
            n.vy -= 22f * delta
            if (n.ttl <= 0f) {
                floatingNumbers.removeAt(i)
            } else {
                i++
            }
        }
    }

    /**
     * Если магазин героя пополнился, а игрок всё ещё в [Player.State.Reloading],
     * сбрасываем его в IDLE.
     */
    fun tryUnstickHeroReloadAfterMagazineIncreased(prevMag: Int?, newMag: Int?) {
        // Example: prevMag 3 and newMag 5 continue; newMag 0 or null returns here; prevMag null
        // with newMag 5 also continues.
        if (newMag == null || newMag <= 0) return
        if (prevMag != null && newMag <= prevMag) return
        val h = hero ?: return
        // The hero's own Player is looked up among remote objects by playerId; nothing happens if
        // it is missing or is not a Player.
        val p = remoteObjectProcessor.getObject(h.playerId) as? Player ?: return
        // Only the Reloading state is reset; any other state is left untouched.
        if (p.currentState is Player.State.Reloading) {
            p.setState(Player.State.IDLE)
        }
    }

    /** Сбросить состояние отряда на клиенте. */
    fun resetSquadAndInviteState() {
        // -1 and "" are the "none" values this class uses for squad and invite fields.
        squadLeaderId = -1
        squadMemberIds.clear()
        squadInvitePending = false
        squadInviteFromName = ""
        squadInviteFromPlayerId = -1
    }

    /**
     * Returns the tile type of the cell containing the world point, or null if the map or tile
     * textures are missing or no cell covers the point.
     */
    fun getCellTypeByCoords(x: Float, y: Float): Int? {
        val pzoMap = map ?: return null
        val tile = tileMap ?: return null
        // итерация по клеткам карты: ищем, попадает ли точка (x,y) внутрь
        pzoMap.tileMap.tileMap.forEach { (cell, tileType) ->
            val cx = cell.x
            val cy = cell.y
            // Example: with 32x32 cells, cell (2,1) spans x [64,96) and y [32,64); point (64,40)
            // matches it, while (96,40) belongs to the next cell.
            val left = cx * tile.cellWidth
            val bottom = cy * tile.cellHeight
            val right = left + tile.cellWidth
            val top = bottom + tile.cellHeight
            // The left and bottom bounds are inclusive and the right and top exclusive, so a point
            // on a shared edge matches exactly one cell. This is a linear scan over every cell on each call.
            if (x >= left && x < right && y >= bottom && y < top) {
                return tileType
            }
        }
        return null
    }

    /** Запрашивает у сервера свежие данные героя. */
    fun requestHeroDataRefresh() {
        // Send failures are printed and swallowed, so the caller never sees an exception.
        try {
            connection.send(GetHeroDataRequestBin())
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Показать локальный трекер времени мирового стеша в HUD.
     * Если expireAtMs не задан, срок считается от текущего времени по ttlSec.
     */
    fun showWorldStashTracker(text: String, ttlSec: Int, expireAtMs: Long? = null) {
        activeWorldStashText = text
        // A positive expireAtMs from the server wins; otherwise the tracker uses local time, e.g.
        // ttlSec 90 gives now + 90000 ms.
        activeWorldStashExpireAtMs = if (expireAtMs != null && expireAtMs > 0L) {
            expireAtMs
        } else {
            val nowGuess = System.currentTimeMillis()
            // A negative ttlSec is clamped to 0, so the tracker is already expired when it is next
            // read.
            nowGuess + ttlSec.coerceAtLeast(0) * 1000L
        }
    }

    /** Скрыть локальный трекер мирового стеша. */
    fun clearWorldStashTracker() {
        activeWorldStashText = null
        activeWorldStashExpireAtMs = 0L
    }

    /**
     * Reading this property has a side effect: once the time has run out it clears the tracker and
     * returns 0.
     */
    val worldStashRemainingSec: Int get() {
        val text = activeWorldStashText
        if (text.isNullOrBlank()) return 0
        val leftMs = activeWorldStashExpireAtMs - System.currentTimeMillis()
        if (leftMs <= 0L) {
            clearWorldStashTracker()
            return 0
        }
        // Rounds up to whole seconds: 1 ms left gives 1, 1000 gives 1 and 1001 gives 2.
        return ((leftMs + 999L) / 1000L).toInt()
    }

    /** Закрыть текущий мировой стеш в UI и забыть его id/состав. */
    fun closeCurrentWorldStash() {
        // 0 means no world stash is open; the HUD dialog is hidden only if the HUD and its dialog
        // exist.
        currentWorldStashId = 0
        currentWorldStashItems.clear()
        hud?.worldStashDialog?.hide()
    }

    override fun onCreate() {
        // Runs first, so an integrity failure throws before any skin, connection or repository is
        // set up.
        AssetIntegrityVerifier.verifyOrThrow()
        skin = FontSerializer.getSkin("styles/pzostyle.json")

        // The router is attached before connection.create(), so it is in place once the connection
        // exists.
        connection.setOnResponseListener { message -> responseHandler.route(message) }

        connection.create()

        ItemsRepo.init()
        ResourcesRepo.init()
        SkillsRepo.init()
        screenManager.init()
    }

    override fun onDispose() {
        // Any error while disposing the connection is ignored.
        try { connection.dispose() } catch (_: Throwable) {}
    }

    fun preloadResources(onLoaded: () -> Unit) {
        // Static objects start loading only inside the dynamic loader's callback, and onLoaded is
        // wrapped in PreloadResourcesAction to run at the end.
        loadDynamicObjects("maps/island/objects_serv") { // Грузим динамические объекты
            loadStaticObjects("maps/island/objects", PreloadResourcesAction(onLoaded))   // Грузим статические объекты (стены)
        }
    }

    /** Перестраивает миникарту под текущую `map` + `tileMap` (после `loadTileMap`). */
    fun rebuildMinimap() {
        // Renders every tile and client-side static object into an offscreen buffer at a reduced
        // scale; needs map, tileMap and ideally staticObjects to be loaded.
        val pzoMap = map ?: return
        val tile = tileMap ?: return
        // Определяем bounding box по индексам клеток
        val tiles = pzoMap.tileMap.tileMap
        if (tiles.isEmpty()) return
        var minCx = Int.MAX_VALUE; var minCy = Int.MAX_VALUE
        var maxCx = Int.MIN_VALUE; var maxCy = Int.MIN_VALUE
        // Bounding box in cell indices; e.g. cells with x from -2 to 5 give cellsW = 8 and an
        // origin of -2 * cellWidth.
        for (cell in tiles.keys) {
            if (cell.x < minCx) minCx = cell.x
            if (cell.y < minCy) minCy = cell.y
            if (cell.x > maxCx) maxCx = cell.x
            if (cell.y > maxCy) maxCy = cell.y
        }
        minimapOriginWorldX = minCx * tile.cellWidth
        minimapOriginWorldY = minCy * tile.cellHeight
        val cellsW = (maxCx - minCx + 1).coerceAtLeast(1)
        val cellsH = (maxCy - minCy + 1).coerceAtLeast(1)
        // Полный размер мира в пикселях
        val worldW = cellsW * tile.cellWidth
        val worldH = cellsH * tile.cellHeight
        minimapWorldWidth = worldW
        minimapWorldHeight = worldH

        // Подбираем downscale, на который нацело делятся размеры тайла.
        var down = minimapDownscale.coerceAtLeast(1)
        // Example: cells 48x32 with a downscale of 5 fall to 4, because 48 % 5 != 0 but both 48
        // and 32 divide by 4; the default 2 fits any even sizes.
        while (down > 1 && (tile.cellWidth % down != 0 || tile.cellHeight % down != 0)) {
            down -= 1
        }
        if (down < 1) down = 1
        // Integer division; the result is clamped so the FBO is never 0 pixels wide or tall.
        val texW = (worldW / down).coerceAtLeast(1)
        val texH = (worldH / down).coerceAtLeast(1)
        // Пересоздаём FBO
        if (minimapFbo == null) {
            minimapFbo = FrameBuffer(Pixmap.Format.RGBA8888, texW, texH, false)
        } else {
            // The old buffer is disposed because the new size may differ; the regions that point
            // at it are replaced at the end of this method.
            minimapFbo?.dispose()
            minimapFbo = FrameBuffer(Pixmap.Format.RGBA8888, texW, texH, false)
        }
        // Рендерим тайлы и объекты в FBO
        val fbo = minimapFbo!!
        // A short-lived batch just for this render, disposed in finally even if drawing throws.
        val batch = SpriteBatch()
        try {
            fbo.begin()
            Gdx.gl.glClearColor(0f, 0f, 0f, 0f)
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
            // Projection is in texture pixels, and the transform scales world pixels by 1/down:
            // e.g. with down 2, a world offset of 640 lands on texture pixel 320.
            batch.projectionMatrix = com.badlogic.gdx.math.Matrix4().setToOrtho2D(0f, 0f, texW.toFloat(), texH.toFloat())
            // Трансформация в пиксели миникарты
            val scaleX = 1f / down
            val scaleY = 1f / down
            batch.transformMatrix = com.badlogic.gdx.math.Matrix4().idt().scale(scaleX, scaleY, 1f)
            batch.begin()
            // Тайлы
            val cellW = tile.cellWidth.toFloat()
            val cellH = tile.cellHeight.toFloat()
            tiles.forEach { (cell, tileType) ->
                val region = tile.textures[tileType] ?: return@forEach
                // Subtracting the origin puts the lowest cell at texture position 0,0.
                val wx = (cell.x * tile.cellWidth - minimapOriginWorldX).toFloat()
                val wy = (cell.y * tile.cellHeight - minimapOriginWorldY).toFloat()
                batch.draw(region, wx, wy, cellW, cellH)
            }
            // Статические объекты (стены и т.д.)
            pzoMap.objects?.forEach { mo ->
                val pzo = staticObjects[mo.obj] ?: return@forEach
                if (pzo.side !is PzoObject.Side.Server) {
                    val sx = mo.x.toFloat() - minimapOriginWorldX
                    val sy = mo.y.toFloat() - minimapOriginWorldY
                    // A temporary StaticMapObject is built only so its views can draw into the
                    // batch; it is not kept.
                    val so = StaticMapObject(mo.id, sx, sy, pzo)
                    so.views.values.forEach { it.draw(batch) }
                }
            }
            batch.end()
            fbo.end()
        } finally {
            batch.dispose()
        }
        // Регион для рендера (сырой и перевёрнутый по вертикали)
        minimapRegionRaw = TextureRegion(fbo.colorBufferTexture).apply {
            // Nearest filtering keeps the downscaled pixels sharp; both regions share one texture,
            // so both setFilter calls act on the same texture.
            texture.setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest, com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest)
        }
        minimapRegion = TextureRegion(minimapRegionRaw!!).apply {
            // libGDX frame-buffer textures come out upside down when drawn with SpriteBatch, so
            // minimapRegion flips its copy vertically.
            flip(false, true)
            texture.setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest, com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest)
        }
    }

    fun loadDynamicObjects(mapObjectsPath: String, onLoad: () -> Unit) {
        // Объекты уже загружены — сразу зовём onLoad().
        if (dynamicObjectsLoaded && dynamicObjects.isNotEmpty()) {
            onLoad(); return
        }
        contextCall(LoadDynamicObjectsAction(mapObjectsPath, this, onLoad))
    }

    fun loadStaticObjects(mapObjectsPath: String, onLoad: () -> Unit) {
        if (staticObjectsLoaded && staticObjects.isNotEmpty()) {
            onLoad(); return
        }
        // The loading below runs later, from appContext.contextCalls, not inside this call.
        contextCall {
            val list = ResourceLoader.loadPath(mapObjectsPath)
                .filter { it.side is PzoObject.Side.Client }
            // Only client-side objects are kept; with duplicate names, associateBy keeps the last
            // one.
            val newMap = list.associateBy { it.name }
            staticObjects = HashMap(newMap)
            staticObjectsLoaded = true
            onLoad()
        }
    }

    fun getPlayerIdleFrame(skin: String): TextureRegion? {
        // Returns null at any missing step: no object for the skin, no root.idle.down state, no
        // animation state, or media that is not an animation.
        val pzo = dynamicObjects["player_$skin"] ?: return null

        // Берём первую анимацию из состояния root.idle.down
        val stateList = pzo.states["root.idle.down"] ?: return null
        val animationState = stateList.filterIsInstance<PzoObject.State.Animation>().firstOrNull()
            ?: return null

        val anim = pzo.media[animationState.media] as? PzoObject.Media.Animation ?: return null

        // The animation file is loaded on every call; nothing is cached here.
        val frames = ResourceLoader.loadAnimation(anim.file, anim.columns, anim.rows)
        // Uses the first listed frame, or 0 if the list is empty, and returns null when that index
        // is outside the loaded frames.
        val frameIndex = animationState.frames.firstOrNull() ?: 0

        if (frameIndex !in frames.indices) return null
        return frames[frameIndex]
    }

    fun loadMap(path: String, onLoad: () -> Unit) {
        contextCall {
            // The old map's objects and cells are cleared before the new map is assigned, all
            // inside the queued call.
            map?.objects?.clear()
            map?.tileMap?.tileMap?.clear()
            map = ResourceLoader.loadMap(path)
            onLoad()
        }
    }

    fun loadTileMap(onLoad: () -> Unit) {
        contextCall {
            // If no map is loaded, onLoad is never called.
            val m = map ?: return@contextCall
            tileMap = ResourceLoader.loadTileTexture(m.tileMap.tileTexture, m.tileMap.columns, m.tileMap.rows)
            // Must follow the tileMap assignment, because rebuildMinimap returns early while
            // tileMap is null.
            rebuildMinimap()
            onLoad()
        }
    }

    /**
     * Throws if screenManager.menuScreen is null.
     */
    fun startGame(heroResp: GetHeroDataResponseBin) = HeroDataLoadAction(screenManager.menuScreen!!, heroResp).invoke()

    fun loadHero(heroDataResponse: GetHeroDataResponseBin, onLoad: () -> Unit) {
        applyHeroData(heroDataResponse)
        onLoad()
    }

    /**
     * Полное обновление состояния героя из ответа сервера.
     */
    fun applyHeroData(heroDataResponse: GetHeroDataResponseBin) {
        val incomingId = heroDataResponse.id

        // ── Смена аккаунта (новый playerId) — обнуляем все кэшированные данные прошлой сессии.
        val prevId = hero?.playerId
        // Only a change from an existing hero counts: the first load, where prevId is null, resets
        // nothing.
        val idChanged = (prevId != null) && (prevId != incomingId)
        if (idChanged) {
            personalStashItems.clear()
            personalStashMaxSlots = 100
            // Сквад прошлой сессии невалиден — сбрасываем.
            resetSquadAndInviteState()
            remoteObjectProcessor.clear()
            objectDistanceProcessor.release()
            closeCurrentWorldStash()
        }

        // A new Hero, along with a new Time, is created only when there is no hero or the id
        // differs; otherwise the existing Hero is updated in place.
        if (hero == null || hero?.playerId != heroDataResponse.id) {
            hero = Hero(heroDataResponse.id, connection, this)
            worldstate = Time()
        }
        hero?.let { h ->

            h.money = heroDataResponse.money
            h.repaBar = heroDataResponse.repaBar

            h.donatMoney = heroDataResponse.donatMoney
            h.stamina = heroDataResponse.stamina
            h.pdaBg = heroDataResponse.pdaBg
            h.mzaBg = heroDataResponse.mzaBg

            h.combatExp = heroDataResponse.combatExp
            h.survivalExp = heroDataResponse.survivalExp
            h.supportExp = heroDataResponse.supportExp
            h.combatExpSpent = heroDataResponse.combatExpSpent
            h.survivalExpSpent = heroDataResponse.survivalExpSpent
            h.supportExpSpent = heroDataResponse.supportExpSpent
            // Example: 0 becomes 1 and 150 becomes 100.
            h.level = heroDataResponse.level.coerceIn(1, 100)

            h.inventory = heroDataResponse.inventory.toModel()
            h.killsKaban = heroDataResponse.killsKaban
            h.killsZombie = heroDataResponse.killsZombie
            h.killsDog = heroDataResponse.killsDog
            h.totalKills = heroDataResponse.totalKills
            // Стартовые снапшоты счётчиков убийств.
            h.barmanDogsKillsStart = heroDataResponse.barmanDogsKillsStart
            h.popKabanKillsStart = heroDataResponse.popKabanKillsStart
            h.popDogKillsStart = heroDataResponse.popDogKillsStart
            h.tutorialDogKillsStart = heroDataResponse.tutorialDogKillsStart
            h.tutorialKabanKillsStart = heroDataResponse.tutorialKabanKillsStart
            h.killsBandit = heroDataResponse.killsBandit
            h.barBountyJson = heroDataResponse.barBountyJson
            h.premiumUntilMs = heroDataResponse.premiumUntilMs
            h.premiumActive = heroDataResponse.premiumActive

            // Clear-then-add keeps these collections an exact mirror of the server snapshot, with
            // no leftovers from before.
            h.levelRewardsClaimed.clear()
            heroDataResponse.levelRewardsClaimed.forEach { h.levelRewardsClaimed.add(it) }

            // Полный набор выученных скиллов.
            h.skills.clear()
            h.skills.addAll(heroDataResponse.skills)
            // Скиллы 44/45/46 дают бонус дальности оружия.
            h.weaponRangeBonus = 0
            if (h.skills.contains(44)) h.weaponRangeBonus += 10
            if (h.skills.contains(45)) h.weaponRangeBonus += 30
            if (h.skills.contains(46)) h.weaponRangeBonus += 50

            // Список активных квестов: сохраняем только id.
            try {
                h.quests.clear()
                heroDataResponse.quests.forEach { q ->
                    h.quests.add(q.id)
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            // Список выполненных одноразовых квестов.
            try {
                h.oneTimeQuestsDone.clear()
                heroDataResponse.oneTimeQuestsDone.forEach { id -> h.oneTimeQuestsDone.add(id) }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
        // Если PDA-диалог сейчас открыт — просим его перерисовать фон с новым PDABG.
        hud?.pdaDialog?.refreshBackground()
        // Фон МЗА тоже.
        hud?.mzaDialog?.refreshBackground()
        // Баланс доната в PDA.
        hud?.pdaDialog?.refreshDonateBalance()
        // Опыт и умения в PDA.
        hud?.pdaDialog?.refreshSkillsPageExternal()
        // Заголовок денег/доната в инвентаре.
        hud?.inventory?.refreshMoneyDonatHeader()
    }

    /** Ping */
    val ping: Int get() {
        return connection.ping
    }

    /**
     * Returns at once; the lambda runs whenever appContext drains contextCalls, on that drainer's
     * thread.
     */
    fun contextCall(call: () -> Unit) {
        appContext.contextCalls.add(call)
    }

    /**
     * Mutable, because updateFloatingNumbers changes y, vy and ttl in place each frame.
     */
    data class FloatingNumber(
        var x: Float,
        var y: Float,
        var vy: Float,
        var text: String,
        var color: Color,
        var ttl: Float
    )

    /**
     * fields maps integer keys to values of any type; retries starts at 0.
     */
    class Sync(val id: Int, val nonce: Int, val fields: HashMap<Int, Any>, var retries: Int = 0)
    class MapObjectMessage(val mapObjId: Int, val text: String)
    class GlobalMessage(val playerName: String, val text: String)

    // Мировые эффекты

    class Bullet(
        val sx: Float,
        val sy: Float,
        val ex: Float,
        val ey: Float,
        val gunType: String = "pistol"
    )

    class Casing(
        val x: Float,
        val y: Float,
        val vx: Float,
        val vy: Float,
        val rotSpeed: Float,
        val size: Float,
        val ttl: Float,
        val color: Color
    )

    class HitSpark(val x: Float, val y: Float, val ttl: Float, val size: Float, val color: Color)

    /**
     * Immutable, like the other effect records; any motion or ttl countdown has to be tracked
     * outside the instance.
     */
    class BloodDrop(
        val x: Float,
        val y: Float,
        val vx: Float,
        val vy: Float,
        val rot: Float,
        val rotSpeed: Float,
        val w: Float,
        val h: Float,
        val ttl: Float,
        val color: Color
    )

    /** Снимок писем для UI (DTO клиента). */
    data class MailboxEntryUi(
        val id: Int,
        val from: String,
        val body: String,
        val money: Int,
        val itemType: String,
        val itemCount: Int,
        val claimed: Boolean,
        val read: Boolean,
        val createdMs: Long,
        val outgoing: Boolean,
    )

    /**
     * Всплывающее сообщение над HUD.
     */
    sealed class HudPopup {
        /** Произвольный текст. */
        data class Info(val text: String) : HudPopup()
        /** Прирост опыта в одной из веток. */
        data class Exp(val branchId: Int, val amount: Int) : HudPopup()
        /** Звание/ачивка. */
        data class Achievement(val name: String) : HudPopup()
        /** Прирост репутации. */
        data class Repa(val amount: Int) : HudPopup()
        /** Квест баунти бара. */
        data class BarBountyQuest(val subtitle: String) : HudPopup()

        /** Мировой лут-стеш появился. */
        data class StashSpawn(val text: String) : HudPopup()
        /** Мировой лут-стеш найден. */
        data class StashFound(val text: String) : HudPopup()
        /** Мировой лут-стеш истёк. */
        data class StashExpired(val text: String) : HudPopup()
    }
}
