/*
 * Runs the in-game screen: each frame it pumps incoming packets, leaves for the connection screen
 * once ping is no longer current, and drains queued global messages into the HUD. It then advances
 * the HUD and map, moves the world camera toward the tracked player and draws the map, hero, rain
 * and overlays. show() must run before render(), because it creates the ShapeRenderer, Map and Hud
 * and puts the HUD and camera on the shared GameState. Camera motion keeps state between frames
 * through cameraJustInitialized and the idle hold coordinates. The disconnect is sent at most
 * once, whether it comes from hide, dispose or a dropped connection.
 */
package com.belvofen.pzocore.screens

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Screen
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.Vector3
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.map.Map
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.ui.hud.Hud
import com.belvofen.pzocore.utils.MobileUi
import com.belvofen.pzocore.utils.Sounds
import com.belvofen.pzoprotocol.CrashReportRequestBin
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.random.Random

class GameScreen(val gameState: GameState) : Screen {
    var level: Map? = null
    var hud: Hud? = null
    var touch: Vector3 = Vector3()
    var tx = 0f
    var ty = 0f

    /**
     * Set by show() so the next render puts the camera straight onto the player instead of easing
     * in from wherever it was; cleared after that first placement.
     */
    private var cameraJustInitialized = false
    /** Удерживаемая позиция камеры, пока игрок в покое. */
    private var camIdleHoldX = Float.NaN
    /**
     * NaN means no hold is active; render() resets both to NaN whenever the player is not idle or
     * blocked, and on the first frame after show().
     */
    private var camIdleHoldY = Float.NaN

    /** Размер мира в единицах. */
    private val worldW = 800f
    private val worldH = 400f

    /** База обзора игрока; при скиллах чуть больше. */
    private val camera = OrthographicCamera(1100f, 700f).apply {
        position.set(0f, 0f, 0f)
        update()
    }

    private val renderCamera = OrthographicCamera()
    /**
     * lateinit because it is only created in show(); dispose() checks isInitialized so disposing
     * before show() does not throw.
     */
    private lateinit var shapeRenderer: ShapeRenderer
    private val spriteBatch = SpriteBatch()

    /**
     * Keeps the viewport inside the minimap-world rectangle by clamping the centre to [origin +
     * half, origin + size - half] on each axis. When the viewport is larger than the map on an
     * axis, the centre goes to the map's middle instead: origin 0, width 800 and viewport 1100
     * give minX 550 and maxX 250, so x becomes 400. Does nothing while either map size is zero or
     * negative.
     */
    private fun clampCameraToMap() {
        val mapW = gameState.minimapWorldWidth
        val mapH = gameState.minimapWorldHeight
        if (mapW <= 0 || mapH <= 0) return

        val mapX = gameState.minimapOriginWorldX.toFloat()
        val mapY = gameState.minimapOriginWorldY.toFloat()

        val halfW = camera.viewportWidth * 0.5f
        val halfH = camera.viewportHeight * 0.5f

        val minX = mapX + halfW
        val maxX = mapX + mapW - halfW
        val minY = mapY + halfH
        val maxY = mapY + mapH - halfH

        if (maxX < minX) {
            camera.position.x = mapX + mapW * 0.5f
        } else {
            camera.position.x = camera.position.x.coerceIn(minX, maxX)
        }

        if (maxY < minY) {
            camera.position.y = mapY + mapH * 0.5f
        } else {
            camera.position.y = camera.position.y.coerceIn(minY, maxY)
        }
    }


    /**
     * Wall-clock time of the last pause(); 0 means no pause is recorded, and resume() clears it.
     */
    private var pauseTimeMs = 0L
    private var disconnectSent = false
    private val pauseThresholdMs = 5 * 60 * 1000L // 5 минут

    /**
     * Forces a ping recheck only after a pause longer than pauseThresholdMs. A shorter pause, or a
     * resume with no recorded pause, just clears the timestamp.
     */
    override fun resume() {
        val currentTime = System.currentTimeMillis()
        if (pauseTimeMs > 0 && currentTime - pauseTimeMs > pauseThresholdMs) {
            gameState.connection.forceRecheckPing()
        }
        pauseTimeMs = 0
    }

    /**
     * Any failure here is printed and sent to the server as a crash report capped at 1400
     * characters plus a truncation marker, and then the app exits. The send has its own catch, so
     * a failing connection still lets the exit happen.
     */
    override fun show() {
        try {
            ShapeRenderer().let {
                it.setAutoShapeType(true)
                shapeRenderer = it
            }

            // Catches the back key so the platform does not apply its default handling to it.
            Gdx.input.setCatchKey(com.badlogic.gdx.Input.Keys.BACK, true)

            level = Map(gameState, gameState.skin, camera)

            hud = Hud(gameState.skin, gameState)
            gameState.hud = hud
            gameState.worldCamera = camera
            Sounds.startGameAmbient(false)
            cameraJustInitialized = true
        } catch (e: Throwable) {
            e.printStackTrace()
            try {
                val report = "[GameScreen.show] " + e.stackTraceToString()
                gameState.connection.send(
                    CrashReportRequestBin(
                        if (report.length <= 1400) report else report.take(1400) + "\n...[truncated]"
                    )
                )
            } catch (_: Throwable) { }
            Gdx.app.exit()
        }
    }

    /**
     * Does nothing until show() has created the map; the HUD advances before the map each frame.
     */
    private fun act(delta: Float) {
        val level = level ?: return
        hud?.act(delta)

        level.act(delta)
    }

    /**
     * Per-frame order: network, connection check, messages, update, clear, weather and sound,
     * viewport sizing, camera follow, then the world batch and overlays.
     */
    override fun render(delta: Float) {
        // Всегда обрабатываем входящие пакеты (чтобы следить за активностью сервера / ping ответами).
        gameState.connection.pumpIncoming(600)

        // Если соединение умерло, уходим на экран подключения.
        if (!gameState.connection.isActualPing()) {
            // The disconnect goes out at most once, then connection and squad/invite state are
            // reset before switching screens; nothing is drawn this frame.
            sendDisconnectOnce()
            gameState.connection.resetConnectionState()
            gameState.resetSquadAndInviteState()
            gameState.screenManager.setConnectionScreen()
            return
        }

        // These returns come before the clear, so a frame without a map or hero draws nothing at
        // all.
        val level = level ?: return
        val hero = gameState.hero ?: return

        // Выводим накопленные глобальные сообщения в HUD.
        while (!gameState.globalMessagesPool.isEmpty()) {
            // poll can still yield null, in which case the loop just checks emptiness again.
            val m = gameState.globalMessagesPool.poll() ?: continue
            hud?.addGlobalMessage(m.playerName, m.text)
        }

        act(delta)

        // Очищаем экран чёрным каждый кадр.
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

        gameState.weatherState.update(delta)
        Sounds.update(delta)

        // The viewport is recomputed every frame; skill 27 scales the base by 1.1, giving 1210 by
        // 770.
        val viewMult = if (hero.skills.contains(27)) 1.1f else 1.0f
        val baseW = 1100f * viewMult
        val baseH = 700f * viewMult
        val gw = Gdx.graphics.width.coerceAtLeast(1)
        val gh = Gdx.graphics.height.coerceAtLeast(1)
        // Phone layout keeps the height and widens by aspect ratio: a 2400x1080 screen at base
        // height 700 gives a width of about 1555.6.
        if (MobileUi.isPhoneLayout(gw, gh)) {
            val ar = gw.toFloat() / gh.toFloat()
            camera.viewportHeight = baseH
            camera.viewportWidth = baseH * ar
        } else {
            camera.viewportWidth = baseW
            camera.viewportHeight = baseH
        }
        // Камера следует за удалённым объектом игрока, найденным по playerId.
        gameState.hero?.let { hm ->
            val trackedPlayer = gameState.remoteObjectProcessor.getObject(hm.playerId) as? Player
            if (trackedPlayer != null) {
                // Idle and Blocked players get a rounded target, slower follow, a dead zone and
                // position hold, which stops the camera creeping by fractions while the player
                // stands still.
                val isSmoothIdle = trackedPlayer.currentState is Player.State.IDLE ||
                    trackedPlayer.currentState is Player.State.Blocked
                var tx = trackedPlayer.x + 22f
                var ty = trackedPlayer.y + 19f
                // В покое цель округляется до шага 0.25.
                if (isSmoothIdle) {
                    // Rounds to the nearest quarter unit: 10.13 times 4 is 40.52, rounded to 41,
                    // which gives 10.25.
                    tx = (tx * 4f).roundToInt() / 4f
                    ty = (ty * 4f).roundToInt() / 4f
                }

                if (cameraJustInitialized) {
                    // Первый кадр после смены сцены: камера сразу ставится на позицию игрока.
                    camera.position.x = tx
                    camera.position.y = ty
                    camIdleHoldX = Float.NaN
                    camIdleHoldY = Float.NaN
                    // Clamped before update so even the first frame never shows area outside the
                    // map.
                    clampCameraToMap()
                    cameraJustInitialized = false
                    camera.update()
                } else {
                    // Плавное следование за игроком; в покое медленнее.
                    val camFollowLerp = if (isSmoothIdle) 2.85f else 5f
                    // The step toward the target scales with frame time: with lerp 5 and delta
                    // 0.016, a 100-unit gap moves 8 units this frame.
                    var deltaCamX = (tx - camera.position.x) * camFollowLerp * delta
                    var deltaCamY = (ty - camera.position.y) * camFollowLerp * delta

                    if (isSmoothIdle) {
                        // While idle, steps under 0.0008 are dropped so the camera stops instead
                        // of approaching the target forever.
                        val epsWorld = 0.0008f
                        if (abs(deltaCamX) < epsWorld) deltaCamX = 0f
                        if (abs(deltaCamY) < epsWorld) deltaCamY = 0f
                    }

                    camera.position.x += deltaCamX
                    camera.position.y += deltaCamY

                    // Добавляем смещение от отдачи стрельбы
                    camera.position.x += gameState.cameraRecoilX
                    camera.position.y += gameState.cameraRecoilY

                    // Плавно "тянем" следы отдачи назад к нулю (экспоненциальное затухание).
                    val recoilDamp = (12f * delta).coerceIn(0f, 1f)
                    gameState.cameraRecoilX += (0f - gameState.cameraRecoilX) * recoilDamp
                    gameState.cameraRecoilY += (0f - gameState.cameraRecoilY) * recoilDamp

                    // ПИКСЕЛЬНОЕ ПРИЛИПАНИЕ (Pixel Snap):
                    // Привязываем координаты камеры к целому числу пикселей.
                    val unitPerPixelX = camera.viewportWidth / Gdx.graphics.width
                    val unitPerPixelY = camera.viewportHeight / Gdx.graphics.height
                    var snappedX = camera.position.x
                    var snappedY = camera.position.y
                    if (isSmoothIdle) {
                        // В покое мелкие сдвиги камеры игнорируются, позиция удерживается.
                        val smallIdleCamDriftX = 0.055f
                        val smallIdleCamDriftY = 0.055f
                        // The hold only moves once the camera has drifted 0.055 or more from it.
                        // Smaller drift reuses the held value, so an idle camera hovering near a
                        // pixel boundary does not flicker between neighbouring pixels.
                        if (!camIdleHoldX.isNaN() && abs(snappedX - camIdleHoldX) < smallIdleCamDriftX) {
                            snappedX = camIdleHoldX
                        } else {
                            camIdleHoldX = snappedX
                        }
                        if (!camIdleHoldY.isNaN() && abs(snappedY - camIdleHoldY) < smallIdleCamDriftY) {
                            snappedY = camIdleHoldY
                        } else {
                            camIdleHoldY = snappedY
                        }
                    } else {
                        camIdleHoldX = Float.NaN
                        camIdleHoldY = Float.NaN
                    }
                    // floor always snaps toward negative infinity: with 0.5 units per pixel, 10.7
                    // becomes 10.5.
                    camera.position.x = floor(snappedX / unitPerPixelX) * unitPerPixelX
                    camera.position.y = floor(snappedY / unitPerPixelY) * unitPerPixelY

                    // Камера не должна выезжать за границы minimap/map.
                    // Если viewport шире карты, центрируем камеру по карте.
                    clampCameraToMap()

                    // Одноразовый толчок камеры от фазы выброса.
                    gameState.emissionPhaseShakeBurst?.let { burst ->
                        camera.position.x += burst.first.toFloat()
                        camera.position.y += burst.second.toFloat()
                        // Cleared after use so the burst lasts one frame; the shifted position
                        // persists, and the next frame's follow eases it back.
                        gameState.emissionPhaseShakeBurst = null
                    }
                    // Тряска камеры в фазе 4.
                    if (gameState.emissionPhase == 4) {
                        // Each frame adds a fresh offset in [-4, 4) on each axis. Like the burst,
                        // it is applied after clamping and snapping, so it can push the view past
                        // the map edge.
                        val amp = 4f
                        val jx = (Random.nextFloat() * 2f - 1f) * amp
                        val jy = (Random.nextFloat() * 2f - 1f) * amp
                        camera.position.x += jx
                        camera.position.y += jy
                    }
                    camera.update()
                }
            }
        }

        // Both renderers take the camera's combined matrix, so the camera update above has to
        // happen first.
        shapeRenderer.projectionMatrix = camera.combined
        spriteBatch.projectionMatrix = camera.combined
        spriteBatch.begin()

        // The map draws before the hero in the same batch, and the rain that follows is drawn over
        // both.
        level.draw(spriteBatch)
        hero.draw(spriteBatch, delta, level.drawers)

        // Дождь рендерится в мире: над картой/объектами, но под интерфейсом.
        gameState.weatherState.renderRain(spriteBatch, camera)

        spriteBatch.end()

        // Overlays run after the batch ends, the map's before the HUD's, so the HUD draws over the
        // map overlay.
        level.overlayDraw(spriteBatch, shapeRenderer)

        hud?.overlayDraw(spriteBatch, shapeRenderer, level.drawers)
        hud?.draw()
        shapeRenderer.flush()
    }



    fun switchMap(lvl: Int, hx: Int, hy: Int) {
    }

    /**
     * Sizes the viewport without the skill multiplier, since render() recomputes it every frame
     * anyway. setToOrtho also moves the camera to half the viewport, and the next render eases it
     * back toward the player.
     */
    override fun resize(width: Int, height: Int) {
        val baseW = 1100f
        val baseH = 700f
        if (MobileUi.isPhoneLayout(width, height)) {
            // Height is coerced to at least 1 so a zero-height window does not divide by zero.
            val ar = width.toFloat() / height.toFloat().coerceAtLeast(1f)
            camera.setToOrtho(false, baseH * ar, baseH)
        } else {
            camera.setToOrtho(false, baseW, baseH)
        }
        camera.update()
        hud?.resize(width, height)
    }

    override fun pause() {
        // Recorded so resume() can measure how long the app stayed paused.
        pauseTimeMs = System.currentTimeMillis()
    }


    /**
     * Leaving this screen counts as disconnecting; the flag stops a later dispose() from sending
     * again.
     */
    override fun hide() {
        sendDisconnectOnce()
    }

    /**
     * Sends the disconnect if it has not gone out yet, then frees the batch and, only if show()
     * ran, the shape renderer.
     */
    override fun dispose() {
        sendDisconnectOnce()
        spriteBatch.dispose()
        if (::shapeRenderer.isInitialized) shapeRenderer.dispose()
    }

    /**
     * The flag is never reset, so one screen instance sends at most one disconnect.
     */
    private fun sendDisconnectOnce() {
        if (disconnectSent) return
        disconnectSent = true
        gameState.connection.sendDisconnect()
    }
}
