/*
 * Builds and renders a tile-based world scene with libGDX. act runs once per frame before draw. It
 * drains the game state's queues (field syncs, chat messages, bullets, particle effects), moves
 * particles, checks local collision, and rebuilds the diffuse and light view lists in depth order.
 * draw reloads the tile grid when the map file changes. It then paints ground, shadows and
 * objects, followed by a night overlay built in an offscreen framebuffer where light views cut
 * holes, then an emission tint, hints and effects. The shared state is the GameState plus the view
 * lists, effect lists and sync backlog owned here.
 */
package com.belvofen.pzocore.map

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.graphics.glutils.FrameBuffer
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.mapobjects.StaticMapObject
import com.belvofen.pzocore.mapobjects.units.Bandit
import com.belvofen.pzocore.mapobjects.units.Dog
import com.belvofen.pzocore.mapobjects.units.Friger
import com.belvofen.pzocore.mapobjects.units.Kaban
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.mapobjects.units.Zombi
import com.belvofen.pzocore.ui.drawers.Drawers
import com.belvofen.pzocore.ui.effects.BulletView
import com.belvofen.pzocore.ui.hud.AttackTargetHint
import com.belvofen.pzocore.ui.hud.DialogTargetHint
import com.belvofen.pzocore.ui.hud.ItemTargetHint
import com.belvofen.pzocore.ui.hud.SynthesisHint
import com.belvofen.pzocore.ui.hud.WorkbenchHint
import com.belvofen.pzocore.ui.views.MapObjectView
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzoresources.PzoObject
import kotlin.math.cos
import kotlin.math.sin

/**
 * gameState supplies all world data and queues. camera supplies the viewport that bounds the
 * tinting, the night overlay and the framebuffer size.
 */
class Map(
    val gameState: GameState,
    val skin: Skin,
    val camera: OrthographicCamera
) {
    /**
     * Holds the map file last loaded into allTiles. Starting empty means the first draw with a
     * non-null map file triggers updateData.
     */
    private var currentMapName: String = ""
    /**
     * Holds syncs left over once syncFields hits its per-frame apply cap. The next syncFields call
     * pushes them back into the incoming queue before draining it.
     */
    private val syncBacklog = ArrayList<GameState.Sync>(1024)

    // Shared soft blob shadow under entities.
    private val shadowTex: Texture by lazy { createShadowTexture(64, 24) }

    /**
     * Fills a transparent w×h pixmap, then gives each pixel inside the inscribed ellipse alpha (1
     * - d2) * 0.35. For 64×24 a pixel near the centre has d2 ≈ 0 and alpha ≈ 0.35, fading to 0 at
     * the rim. The pixmap is disposed once the texture has been created from it.
     */
    private fun createShadowTexture(w: Int, h: Int): Texture {
        val pm = Pixmap(w, h, Pixmap.Format.RGBA8888)
        pm.setColor(0f, 0f, 0f, 0f)
        pm.fill()
        val cx = w / 2f
        val cy = h / 2f
        val rx = w / 2f
        val ry = h / 2f
        // Soft ellipse (v = 1 - d2)
        for (y in 0 until h) {
            for (x in 0 until w) {
                // Adding 0.5 samples pixel centres, so the falloff is symmetric about the middle
                // of even-sized textures.
                val dx = (x + 0.5f - cx) / rx
                val dy = (y + 0.5f - cy) / ry
                val d2 = dx * dx + dy * dy
                if (d2 <= 1f) {
                    val v = (1f - d2).coerceIn(0f, 1f)
                    val a = v * 0.35f
                    pm.drawPixel(x, y, Color.rgba8888(0f, 0f, 0f, a))
                }
            }
        }
        // Linear filtering keeps the falloff smooth when the 64×24 texture is stretched to
        // entity-sized shadows.
        val t = Texture(pm).apply { setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) }
        pm.dispose()
        return t
    }

    /**
     * Tile grid keyed by column, then row, giving a texture id. It is filled only in updateData,
     * and absent cells are skipped by both draw and drawMinimap.
     */
    private val allTiles = HashMap<Int, HashMap<Int, Int>>()

    /**
     * Views whose draw type is not Diffuse. They are rebuilt every act and drawn only into the
     * night-overlay mask.
     */
    private var lights = ArrayList<MapObjectView>()
    /**
     * Diffuse views sorted by depth in act. draw uses them for shadows and objects in this order.
     */
    private var mapGroup = ArrayList<MapObjectView>()
    /**
     * Fixed pool of 21 bullet views. pollBulletsQueue reuses released ones, so at most 21 bullets
     * are shown at once and extra queued bullets are discarded.
     */
    private val bullets = ArrayList<BulletView>().apply {
        repeat(21) {
            add(BulletView())
        }
    }

    /**
     * Ejected casing particle. act moves it under gravity with horizontal drag and spin. ttl
     * counts down from maxTtl, and their ratio drives the fade in draw.
     */
    private data class CasingFx(
        var x: Float,
        var y: Float,
        var vx: Float,
        var vy: Float,
        var rot: Float,
        var rotSpeed: Float,
        var size: Float,
        var ttl: Float,
        val maxTtl: Float,
        val color: Color,
    )

    private val casingsFx = ArrayList<CasingFx>(64)

    /**
     * Hit spark. It never moves; only ttl changes, and ttl / maxTtl sets both its alpha and its
     * arm length in draw.
     */
    private data class SparkFx(
        var x: Float,
        var y: Float,
        var ttl: Float,
        val maxTtl: Float,
        val size: Float,
        val color: Color,
    )

    private val sparksFx = ArrayList<SparkFx>(48)

    /**
     * Blood drop. It moves like a casing but with stronger gravity and drag, and its colour alpha
     * is multiplied by the fade factor.
     */
    private data class BloodDropFx(
        var x: Float,
        var y: Float,
        var vx: Float,
        var vy: Float,
        var rot: Float,
        val rotSpeed: Float,
        val w: Float,
        val h: Float,
        var ttl: Float,
        val maxTtl: Float,
        val color: Color,
    )

    private val bloodDropsFx = ArrayList<BloodDropFx>(96)

    /**
     * A 1×1 white region, tinted through the batch colour and stretched to paint solid rectangles:
     * minimap cells, the emission tint and all particle effects.
     */
    private val minimapPixel: TextureRegion by lazy {
        val pm = Pixmap(1, 1, Pixmap.Format.RGBA8888)
        pm.setColor(1f, 1f, 1f, 1f)
        pm.fill()
        val tex = Texture(pm)
        pm.dispose()
        TextureRegion(tex)
    }
    /**
     * A separate batch for the offscreen pass, so its blend function changes never touch the
     * caller's spriteBatch.
     */
    private val fb = SpriteBatch()
    /**
     * Offscreen target for the night overlay, sized to the viewport. draw replaces it whenever the
     * viewport size changes.
     */
    private var fbo: FrameBuffer = newFbo(camera.viewportWidth.toInt(), camera.viewportHeight.toInt())
    // Ночной фон (чуть светлее чёрного) в мировых координатах, из которого вырезаются дыры под источники света.
    private val nightTexture = DrawUtils.generatePixmapColor(Color(0.0f, 0.0f, 0.05f, 1.0f)).let { pm -> Texture(pm).also { pm.dispose() } }
    private val attackTargetHint = AttackTargetHint()
    private val dialogTargetHint = DialogTargetHint()
    private val itemTargetHint = ItemTargetHint(skin)
    private val synthesisHint = SynthesisHint(skin)
    private val workbenchHint = WorkbenchHint(skin)

    val drawers = Drawers(skin)

    /**
     * Clamps each side to at least 1, so a zero-sized viewport still gives a 1×1 buffer. The
     * buffer is RGBA8888 with a depth attachment.
     */
    private fun newFbo(w: Int, h: Int): FrameBuffer {
        val ww = w.coerceAtLeast(1)
        val hh = h.coerceAtLeast(1)
        return FrameBuffer(Pixmap.Format.RGBA8888, ww, hh, true)
    }

    /**
     * Clears everything tied to the previous map before updateData loads a new one.
     */
    private fun release() {
        allTiles.clear()
        lights.clear()
        mapGroup.clear()
        gameState.objectDistanceProcessor.release()
    }

    /**
     * Copies each tile coordinate into allTiles[x][y] = textureId, creating column maps on demand;
     * a repeated coordinate overwrites the earlier id. A null map or tile map leaves the grid
     * empty. The map and static objects are then passed to the distance processor.
     */
    private fun updateData() {
        release()
        println("Map.updateData: loading map ${gameState.map?.file}")

        gameState.map?.tileMap?.tileMap?.forEach { (coord, textureId) ->
            if (allTiles[coord.x] == null) {
                allTiles[coord.x] = HashMap()
            }
            allTiles[coord.x]?.put(coord.y, textureId)
        }

        gameState.objectDistanceProcessor.updateData(gameState.map, gameState.staticObjects)
    }

    /**
     * These three setters only forward the resolved target to the matching hint.
     * visualSelectObject calls them each act.
     */
    private fun setAttackTarget(target: MapObject?) {
        attackTargetHint.setTarget(target)
    }

    private fun setDialogTarget(target: MapObject?) {
        dialogTargetHint.setTarget(target)
    }

    private fun setItemTarget(target: MapObject?) {
        itemTargetHint.setTarget(target)
    }

    /**
     * Expects spriteBatch to be between begin and end. It ends the batch for the offscreen pass
     * and begins it again, so the batch is still drawing on return. Each layer covers the earlier
     * ones: ground, shadows, objects, night overlay, emission tint, hints, then effects.
     */
    fun draw(spriteBatch: SpriteBatch) {
        // Check if map changed
        gameState.map?.file?.let { mapFile ->
            if (currentMapName != mapFile) {
                val newMapName = mapFile
                println("NEW MAP UPDATE $newMapName")
                currentMapName = newMapName
                updateData()
            }
        }

        var playerX = 0f
        var playerY = 0f

        // A missing hero gives id -1. If no object is found, playerX and playerY stay 0, so the
        // tile window is centred on the world origin.
        val player = gameState.remoteObjectProcessor.getObject(gameState.hero?.playerId ?: -1)
        if (player is Player) {
            gameState.objectDistanceProcessor.updatePlayerPosition(player)
        } else {
            println("Map.draw: player not found or not Player type, playerId=${gameState.hero?.playerId}")
        }

        if (player != null) {
            playerX = player.x
            playerY = player.y
        }

        // Gives a 40×40 tile window around the player, at 64 world units per tile. Example:
        // playerX 3200 gives 50, so columns 30 through 69, since `until` excludes endX.
        val startX = (playerX / 64 - 20).toInt()
        val endX = (playerX / 64 + 20).toInt()
        val startY = (playerY / 64 - 20).toInt()
        val endY = (playerY / 64 + 20).toInt()

        // Ground depth tint (camera-bound)
        run {
            // t is the row's height fraction above the camera's bottom edge. At t = 0 the tint is
            // white. At t = 1 it is (0.84, 0.90, 0.909), so rows higher on screen are slightly
            // darker and cooler.
            val camBottom = camera.position.y - camera.viewportHeight / 2f
            val invH = 1f / camera.viewportHeight.toFloat()
            for (y in startY until endY) {
                val worldY = y * 64f
                val t = ((worldY - camBottom) * invH).coerceIn(0f, 1f)
                val dark = t * 0.10f
                val cold = t * 0.06f
                val r = (1f - dark - cold).coerceIn(0.7f, 1f)
                val g = (1f - dark).coerceIn(0.7f, 1f)
                val b = (1f - dark + cold * 0.15f).coerceIn(0.7f, 1f)
                spriteBatch.setColor(r, g, b, 1f)
                for (x in startX until endX) {
                    // Cells with no tile id, or an id with no texture, are skipped instead of
                    // drawn.
                    val id = allTiles[x]?.get(y) ?: continue
                    val tile = gameState.tileMap?.textures?.get(id) ?: continue
                    spriteBatch.draw(tile, x * 64f, y * 64f)
                }
            }
            spriteBatch.setColor(1f, 1f, 1f, 1f)
        }

        // Contact shadows under entities (soft blob, depth-scaled)
        run {
            val camBottom = camera.position.y - camera.viewportHeight / 2f
            val invH = 1f / camera.viewportHeight.toFloat()
            // Uses mapGroup in the depth order act left it in. Invisible views cast no shadow.
            for (view in mapGroup) {
                if (!view.isVisible) continue
                val x = view.x
                val y = view.sortDepthY()
                val t = ((y - camBottom) * invH).coerceIn(0f, 1f)

                // View-based shadow size.
                val baseW = (view.width * 0.85f).coerceAtLeast(34f)
                val baseH = (baseW * 0.33f).coerceAtLeast(14f)

                // 2-layer shadow:
                // 1) Cast shadow (soft, offset)
                // 2) Contact shadow (tight, under feet)
                // Stronger at the bottom (close), lighter near the top.
                val shadowAlpha = (0.60f - t * 0.18f).coerceIn(0.30f, 0.60f)
                val contactAlpha = (0.90f - t * 0.20f).coerceIn(0.55f, 0.90f)

                // Shadow placement: slight offset + vertical falloff.
                val cast = baseW * (0.18f - t * 0.06f)
                val depth = baseH * (0.35f - t * 0.12f)

                // Cast shadow
                spriteBatch.setColor(1f, 1f, 1f, shadowAlpha)
                spriteBatch.draw(shadowTex, x - baseW * 0.5f + cast, y - baseH * 0.25f - depth, baseW, baseH)

                // Contact shadow (tight)
                val cW = baseW * 0.72f
                val cH = baseH * 0.72f
                spriteBatch.setColor(1f, 1f, 1f, contactAlpha)
                // The contact blob is 72% of the cast size and centred on x with no sideways
                // offset, so it sits directly under the feet.
                spriteBatch.draw(shadowTex, x - cW * 0.5f, y - cH * 0.25f, cW, cH)
            }
            spriteBatch.setColor(1f, 1f, 1f, 1f)
        }

        // Objects tint (camera-bound by visual Y)
        run {
            val camBottom = camera.position.y - camera.viewportHeight / 2f
            val invH = 1f / camera.viewportHeight.toFloat()
            // Objects are drawn only after every shadow, so no shadow lands on top of a
            // neighbouring object. The tint works like the ground tint but is weaker and floored
            // at 0.72.
            for (view in mapGroup) {
                if (!view.isVisible) continue
                val y = view.sortDepthY()
                val t = ((y - camBottom) * invH).coerceIn(0f, 1f)
                val dark = t * 0.08f
                val cold = t * 0.05f
                val r = (1f - dark - cold).coerceIn(0.72f, 1f)
                val g = (1f - dark).coerceIn(0.72f, 1f)
                val b = (1f - dark + cold * 0.12f).coerceIn(0.72f, 1f)
                spriteBatch.setColor(r, g, b, 1f)
                view.draw(spriteBatch)
            }
            spriteBatch.setColor(1f, 1f, 1f, 1f)
        }

        // The main batch must stop before fb begins, because only one batch may be drawing at a
        // time.
        spriteBatch.end()


        // Синхронизируем размер FBO под текущий viewport
        val vpW = camera.viewportWidth.toInt()
        val vpH = camera.viewportHeight.toInt()
        // If the camera viewport has been resized, the old buffer is disposed before a correctly
        // sized one is made.
        if (fbo.width != vpW || fbo.height != vpH) {
            fbo.dispose()
            fbo = newFbo(vpW, vpH)
        }

        // Ночной оверлей: тёмный фон с вырезанными "дырками" под источниками света
        fbo.begin()
        fb.begin()
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        // Uses world projection, so the night quad and the light views line up with the scene
        // underneath.
        fb.projectionMatrix = camera.combined

        // 1) Мировая чёрная ночь (фон)
        fb.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        val weatherState = gameState.weatherState
        // nightAlpha sets the overlay's darkness; 0 makes the night layer invisible.
        fb.setColor(1f, 1f, 1f, weatherState.nightAlpha)
        fb.draw(
            nightTexture,
            camera.position.x - camera.viewportWidth / 2f,
            camera.position.y - camera.viewportHeight / 2f,
            camera.viewportWidth,
            camera.viewportHeight
        )

        // 2) Вырезаем "дыры" там, где есть свет (рисуем в alpha -> потом образуют прозрачность во FBO)
        fb.color = Color.WHITE
        fb.flush()
        // Формула: dst.a = dst.a * (1 - src.a)
        fb.setBlendFunctionSeparate(GL20.GL_ZERO, GL20.GL_ONE, GL20.GL_ZERO, GL20.GL_ONE_MINUS_SRC_COLOR)

        // Every non-diffuse view is drawn into the mask. Where a light has full alpha the night
        // becomes fully transparent.
        lights.forEach { it.draw(fb) }
        fb.flush()

        fb.end()
        fbo.end()

        // Restarts the caller's batch, which also restores its own blend state for the layers that
        // follow.
        spriteBatch.begin()
        // Рисуем FBO c Y-flip
        spriteBatch.draw(
            fbo.colorBufferTexture,
            camera.position.x - camera.viewportWidth / 2f,
            camera.position.y + camera.viewportHeight / 2f,
            camera.viewportWidth,
            -camera.viewportHeight
        )

        // Emission tint over the whole viewport, by emission phase.
        if (gameState.emissionPhase in 2..4) {
            val (r, g, b, a) = when (gameState.emissionPhase) {
                2 -> listOf(0.22f, 0.20f, 0.08f, 0.35f)
                3 -> listOf(0.20f, 0.06f, 0.04f, 0.40f)
                4 -> listOf(0.15f, 0.03f, 0.02f, 0.45f)
                else -> listOf(1f, 1f, 1f, 0f)
            }
            spriteBatch.color = Color(r, g, b, a)
            spriteBatch.draw(
                minimapPixel,
                camera.position.x - camera.viewportWidth / 2f,
                camera.position.y + camera.viewportHeight / 2f,
                0f, 0f,
                camera.viewportWidth,
                -camera.viewportHeight,
                1f, 1f,
                0f
            )
            spriteBatch.color = Color.WHITE
        }

        // Hints draw at full alpha. Their targets were chosen during act by visualSelectObject.
        attackTargetHint.draw(spriteBatch, 1f)
        dialogTargetHint.draw(spriteBatch, 1f)
        itemTargetHint.draw(spriteBatch, 1f)

        // Подсказка синтеза
        val synthActive = gameState.inSynthesisZone
        // The synthesis hint is anchored at a fixed world position and shown only while
        // inSynthesisZone is true.
        synthesisHint.setShow(synthActive, worldX = 15505f, worldY = 482f)
        synthesisHint.draw(spriteBatch, 1f)

        // Подсказка верстака — только на карте "map" и в зоне верстака.
        val craftHintVisible = gameState.currentMapId == "map" && gameState.inWorkbenchZone
        workbenchHint.setShow(craftHintVisible, worldX = gameState.workbenchHintWorldX, worldY = gameState.workbenchHintWorldY)
        workbenchHint.draw(spriteBatch, 1f)

        // FX: casings + sparks + bullets + blood drops
        if (casingsFx.isNotEmpty()) {
            for (c in casingsFx) {
                val k = (c.ttl / c.maxTtl).coerceIn(0f, 1f)
                val a = 0.95f * k
                spriteBatch.setColor(c.color.r, c.color.g, c.color.b, a)
                spriteBatch.draw(
                    minimapPixel,
                    c.x,
                    c.y,
                    c.size * 0.5f,
                    c.size * 0.25f,
                    c.size * 1.45f,
                    c.size * 0.55f,
                    1f,
                    1f,
                    c.rot
                )
            }
        }
        if (sparksFx.isNotEmpty()) {
            for (s in sparksFx) {
                // Two crossing bars form a plus sign whose arms grow as the spark fades. At t = 1
                // len is 0.65 × size with alpha 1; at t = 0.5 it is 1.025 × size with alpha 0.25.
                // A warm core on top uses 70% of that alpha.
                val t = (s.ttl / s.maxTtl).coerceIn(0f, 1f)
                val alpha = (t * t).coerceIn(0f, 1f)
                val len = s.size * (0.65f + (1f - t) * 0.75f)
                spriteBatch.setColor(s.color.r, s.color.g, s.color.b, alpha)
                spriteBatch.draw(
                    minimapPixel,
                    s.x - len * 0.5f,
                    s.y - 0.55f,
                    len,
                    1.1f
                )
                spriteBatch.draw(
                    minimapPixel,
                    s.x - 0.55f,
                    s.y - len * 0.5f,
                    1.1f,
                    len
                )
                spriteBatch.setColor(1f, 0.96f, 0.82f, alpha * 0.7f)
                spriteBatch.draw(minimapPixel, s.x - 0.8f, s.y - 0.8f, 1.6f, 1.6f)
            }
        }
        bullets.forEach {
            it.draw(spriteBatch)
        }
        // The fade factor is t squared times the drop's own colour alpha, so t = 0.5 leaves a
        // quarter of it. Each drop rotates about its centre.
        if (bloodDropsFx.isNotEmpty()) {
            for (b in bloodDropsFx) {
                val t = (b.ttl / b.maxTtl).coerceIn(0f, 1f)
                val a = (t * t).coerceIn(0f, 1f)
                spriteBatch.setColor(b.color.r, b.color.g, b.color.b, b.color.a * a)
                spriteBatch.draw(
                    minimapPixel,
                    b.x - b.w * 0.5f,
                    b.y - b.h * 0.5f,
                    b.w * 0.5f,
                    b.h * 0.5f,
                    b.w,
                    b.h,
                    1f,
                    1f,
                    b.rot
                )
            }
        }
        // Resets the tint, so the caller's later draws are not coloured by the last effect.
        spriteBatch.setColor(1f, 1f, 1f, 1f)
    }

    /**
     * Мини-карта поверх фона:
     * - рисуем плитки вокруг центра
     * - центр подсвечиваем красным
     */
    fun drawMinimap(
        spriteBatch: SpriteBatch,
        centerWorldX: Float,
        centerWorldY: Float,
        screenX: Float,
        screenY: Float
    ) {
        // Мировой размер одной плитки (как в draw())
        val tileSizeWorld = 64f

        // Сколько плиток в радиусе показываем на миникарте
        val mapRadiusTiles = 16 // будет (2*16+1)^2 клеток ~ 33x33
        val pixelsPerTile = 3f

        // Covers 33×33 cells at 3 pixels each, a 99-pixel square whose lower-left corner is
        // (screenX, screenY). The centre tile lands at offset 48, and tile indices come from
        // truncating world coordinates divided by 64.
        val centerTileX = (centerWorldX / tileSizeWorld).toInt()
        val centerTileY = (centerWorldY / tileSizeWorld).toInt()

        for (dx in -mapRadiusTiles..mapRadiusTiles) {
            for (dy in -mapRadiusTiles..mapRadiusTiles) {
                val tileX = centerTileX + dx
                val tileY = centerTileY + dy

                // Cells without a tile are left undrawn, so whatever is behind shows through.
                val textureId = allTiles[tileX]?.get(tileY) ?: continue
                val color = minimapColorByTile(textureId)

                spriteBatch.color = color
                spriteBatch.draw(
                    minimapPixel,
                    screenX + (dx + mapRadiusTiles) * pixelsPerTile,
                    screenY + (dy + mapRadiusTiles) * pixelsPerTile,
                    pixelsPerTile,
                    pixelsPerTile
                )
            }
        }

        // Центр — красный
        spriteBatch.color = Color.RED
        // The 4×4 red centre marker is drawn last and one pixel larger than a cell, so it stays
        // visible over its neighbours.
        spriteBatch.draw(
            minimapPixel,
            screenX + mapRadiusTiles * pixelsPerTile,
            screenY + mapRadiusTiles * pixelsPerTile,
            pixelsPerTile + 1f,
            pixelsPerTile + 1f
        )

        // Возвращаем цвет
        spriteBatch.color = Color.WHITE
    }

    /**
     * Грубое сопоставление textureId -> цвет на миникарте.
     */
    private fun minimapColorByTile(id: Int): Color {
        // Maps id ranges to fixed colours: 1–50 dark grey, 51–120 lighter grey, 121–200 dark
        // green. Every other id, including 0 and negatives, is near-black.
        return when (id) {
            in 1..50 -> Color(0.2f, 0.2f, 0.2f, 1f)
            in 51..120 -> Color(0.35f, 0.35f, 0.35f, 1f)
            in 121..200 -> Color(0.1f, 0.25f, 0.1f, 1f)
            else -> Color(0.15f, 0.15f, 0.15f, 1f)
        }
    }

    /**
     * Controllers draw their overlays with whatever batch state the caller set up. The batch must
     * not already be drawing, because begin and end wrap the floating numbers. Example fade: a
     * number with ttl 0.1 gets alpha 0.4.
     */
    fun overlayDraw(spriteBatch: SpriteBatch, shapeRenderer: ShapeRenderer) {
        gameState.activeLocalControllers.keys.forEach {
            gameState.activeLocalControllers[it]?.overlayDraw(spriteBatch, shapeRenderer, drawers)
        }
        gameState.remoteControllers.keys.forEach {
            gameState.remoteControllers[it]?.overlayDraw(spriteBatch, shapeRenderer, drawers)
        }

        // Floating numbers (fade out during the last 0.25s)
        if (gameState.floatingNumbers.isNotEmpty()) {
            spriteBatch.begin()
            for (n in gameState.floatingNumbers) {
                val a = if (n.ttl < 0.25f) (n.ttl / 0.25f).coerceIn(0f, 1f) else 1f
                val c = Color(n.color.r, n.color.g, n.color.b, a)
                drawers.labelDrawer.draw(spriteBatch, n.text, c, n.x, n.y)
            }
            spriteBatch.end()
        }
    }

    /**
     * Returns without effect when there is no hero. It runs the distance processor first, then
     * resolves target ids into objects for the hints. The shot target is looked up among remote
     * objects, then local controllers, and takes priority over the melee target. A null id passes
     * null to its hint.
     */
    private fun visualSelectObject() {
        val player = gameState.hero ?: return
        gameState.objectDistanceProcessor.process(player, gameState.remoteControllers as HashMap<Int, MapObject>, gameState.squadMemberIds)
        val attack = if (player.targetMeleeAttackId != null) gameState.remoteObjectProcessor.getObject(player.targetMeleeAttackId!!) else null
        val shot = if (player.targetShootId != null) gameState.remoteObjectProcessor.getObject(player.targetShootId!!)
            ?: gameState.activeLocalControllers[player.targetShootId!!]
            else null
        setAttackTarget(shot ?: attack)
        setDialogTarget(player.targetDialogMapObject)
        setItemTarget(player.targetItemId?.let { gameState.remoteObjectProcessor.getObject(it) })
    }

    /**
     * Drains every queue fully each frame. Chat text is shown only when the sender resolves to a
     * Player. A bullet goes to the first released view, and if none is free it is discarded. Each
     * effect copies ttl into maxTtl, so its fade ratio starts at 1. Casings start unrotated while
     * blood drops keep their given rotation.
     */
    private fun pollBulletsQueue() {
        while (gameState.messagesPool.isNotEmpty()) {
            val message = gameState.messagesPool.poll()
            val obj = gameState.remoteObjectProcessor.getObject(message.mapObjId) ?: continue
            if (obj is Player) {
                obj.playerTalk(message.text)
            }
        }
        while (gameState.bulletsPool.isNotEmpty()) {
            val bullet = gameState.bulletsPool.poll()
            bullets.firstOrNull { it.isReleased }?.setBullet(bullet)
        }
        while (gameState.casingsPool.isNotEmpty()) {
            val c = gameState.casingsPool.poll() ?: continue
            casingsFx.add(
                CasingFx(
                    x = c.x,
                    y = c.y,
                    vx = c.vx,
                    vy = c.vy,
                    rot = 0f,
                    rotSpeed = c.rotSpeed,
                    size = c.size,
                    ttl = c.ttl,
                    maxTtl = c.ttl,
                    color = c.color,
                )
            )
        }
        while (gameState.hitSparksPool.isNotEmpty()) {
            val s = gameState.hitSparksPool.poll() ?: continue
            sparksFx.add(
                SparkFx(
                    x = s.x,
                    y = s.y,
                    ttl = s.ttl,
                    maxTtl = s.ttl,
                    size = s.size,
                    color = s.color,
                )
            )
        }
        while (gameState.bloodDropsPool.isNotEmpty()) {
            val d = gameState.bloodDropsPool.poll() ?: continue
            bloodDropsFx.add(
                BloodDropFx(
                    x = d.x,
                    y = d.y,
                    vx = d.vx,
                    vy = d.vy,
                    rot = d.rot,
                    rotSpeed = d.rotSpeed,
                    w = d.w,
                    h = d.h,
                    ttl = d.ttl,
                    maxTtl = d.ttl,
                    color = d.color,
                )
            )
        }
    }

    /**
     * A sync whose field map holds key 2, 3 or 4 is treated as movement; everything else is
     * coalesced.
     */
    private fun isMovementSync(s: GameState.Sync): Boolean {
        return s.fields.containsKey(2) || s.fields.containsKey(3) || s.fields.containsKey(4)
    }

    /**
     * Sync processing is done in a coalesced way:
     * - We pull the backlog + incoming queue
     * - Movement syncs are NOT coalesced by "latest nonce"; they are applied in nonce order
     *   (keeping a small tail per object).
     * - Non-movement syncs are coalesced ("apply newest fields only").
     *
     * IMPORTANT: cap work per frame to avoid UI freezes when the server floods updates.
     * Any not-yet-applied items are stored into syncBacklog and processed next frame.
     */
    private fun syncFields() {
        // Deferred syncs are appended to the incoming queue, so they are coalesced again together
        // with newly arrived ones.
        if (syncBacklog.isNotEmpty()) {
            // If something was deferred last frame, re-inject it into incoming queue first (it may get coalesced again)
            for (s in syncBacklog) gameState.syncMapObjectsQueue.add(s)
            syncBacklog.clear()
        }

        val pendingMissingObj = ArrayList<GameState.Sync>()
        val pendingNotApplied = ArrayList<GameState.Sync>()

        // Default limits
        val MAX_APPLY_PER_FRAME = 450   // how many applied sync updates per frame (movement + non-movement)
        val MAX_PULL_PER_FRAME = 2000   // how many items we are willing to drain per frame

        // Non-move: keep latest by nonce
        val nonMoveLatest = HashMap<Int, GameState.Sync>(512)
        // Move: keep short tail history (per objectId) and apply in nonce order
        val moveByObject = HashMap<Int, ArrayList<GameState.Sync>>(256)

        var pulled = 0
        while (pulled < MAX_PULL_PER_FRAME) {
            val s = gameState.syncMapObjectsQueue.poll() ?: break
            pulled++

            if (isMovementSync(s)) {
                // Keeps the last 6 movement syncs per object in arrival order. A seventh drops the
                // oldest.
                val tail = moveByObject.getOrPut(s.id) { ArrayList(4) }
                tail.add(s)
                // Keep small tail to bound work even if server spams movement packets.
                if (tail.size > 6) tail.removeAt(0)
            } else {
                val prev = nonMoveLatest[s.id]
                // For non-movement syncs the highest nonce per object wins, and on equal nonces
                // the one pulled first is kept.
                if (prev == null || s.nonce > prev.nonce) {
                    nonMoveLatest[s.id] = s
                }
            }
        }

        // Merge apply list: movement first (in-order), then non-move latest.
        val applyList = ArrayList<GameState.Sync>(moveByObject.size * 2 + nonMoveLatest.size)
        for (tail in moveByObject.values) {
            tail.sortBy { it.nonce }
            applyList.addAll(tail)
        }
        // Non-movement syncs are merged with the movement tails and the whole list is applied in
        // nonce order. Equal nonces keep their merge order.
        applyList.addAll(nonMoveLatest.values)
        // After the global stable sort, syncs for all objects interleave by nonce. Movement
        // entries for one object stay ascending, so each applied entry is newer than the previous.
        applyList.sortBy { it.nonce }

        var appliedCount = 0

        for (s in applyList) {
            if (appliedCount >= MAX_APPLY_PER_FRAME) {
                pendingNotApplied.add(s)
                continue
            }
            appliedCount++

            val obj = gameState.remoteObjectProcessor.getObject(s.id)
                ?: gameState.remoteControllers[s.id]
                ?: gameState.activeLocalControllers[s.id]

            // The retry count lives on the sync itself. It is re-queued up to 120 times and
            // dropped on the 121st miss.
            if (obj == null) {
                // Give it a few retries, then drop it (object may be gone)
                s.retries += 1
                if (s.retries <= 120) pendingMissingObj.add(s)
                continue
            }

            // Only syncs newer than the object's nonce are applied, so a stale entry arriving
            // after a newer one is ignored. The object's nonce is raised before its fields are
            // written.
            if (s.nonce > obj.nonce) {
                obj.nonce = s.nonce

                // Life sync for floating numbers
                val hasLifeInSync = s.fields.containsKey(9)
                // Reads life before the sync, from the cache or from one of the six unit types.
                // Any other object type gives null, so it never shows popups.
                val oldLife = gameState.lastLifeCache[obj.id] ?: when (obj) {
                    is Player -> obj.life.life
                    is Dog -> obj.life.life
                    is Kaban -> obj.life.life
                    is Zombi -> obj.life.life
                    is Bandit -> obj.life.life
                    is Friger -> obj.life.life
                    else -> null
                }

                // A missing, non-string or blank field 20 yields an empty string, so no text is
                // shown.
                val lastHitText = (s.fields[20] as? String)?.trim().orEmpty()

                // Apply sync fields in nonce order (movement) + coalesced others.
                obj.sync(s.fields)

                // One-shot text on hit: show server-provided "hitText" once (field 20) above the object.
                if (lastHitText.isNotEmpty()) {
                    gameState.addFloatingText(
                        x = obj.x,
                        y = obj.y + obj.height + 52f,
                        text = lastHitText,
                        color = Color(1f, 0.92f, 0.2f, 1f)
                    )
                }

                if (hasLifeInSync) {
                    val newLife = when (obj) {
                        is Player -> obj.life.life
                        is Dog -> obj.life.life
                        is Kaban -> obj.life.life
                        is Zombi -> obj.life.life
                        is Bandit -> obj.life.life
                        is Friger -> obj.life.life
                        else -> null
                    }
                    if (oldLife != null && newLife != null) {
                        // Example: 100 → 87.6 gives delta -12.4 and a damage popup of 12. 0 → 100
                        // with maxLife 100 counts as a respawn, so no popup. A delta of 0.4 shows
                        // nothing, but the cache still takes the new value.
                        val delta = newLife - oldLife
                        if (kotlin.math.abs(delta) >= 0.5f) {
                            val amount = kotlin.math.round(kotlin.math.abs(delta)).toInt()
                            val isHeal = delta > 0f
                            // No heal popup when life jumps from 0 to max (respawn).
                            val maxHpForRespawnDetection = when (obj) {
                                is Player -> obj.life.maxLife
                                is Dog -> obj.life.maxLife
                                is Kaban -> obj.life.maxLife
                                is Zombi -> obj.life.maxLife
                                is Bandit -> obj.life.maxLife
                                is Friger -> obj.life.maxLife
                                else -> null
                            }
                            val isFullRespawnHeal = oldLife <= 0f &&
                                isHeal &&
                                maxHpForRespawnDetection != null &&
                                newLife >= maxHpForRespawnDetection
                            // If HP was not changing, do not show "+0".
                            if (!isFullRespawnHeal && amount > 0) {
                                // Placed 18 units below the hit-text height used above, so the two
                                // do not stack on the same spot.
                                gameState.addFloatingNumber(obj.x, obj.y + obj.height + 34f, amount, isHeal = isHeal)
                            }
                        }
                        // Updated whenever both values are known, even under the threshold, so the
                        // next delta is measured from here.
                        gameState.lastLifeCache[obj.id] = newLife
                    }
                }
            }
        }

        // Re-queue anything we postponed due to missing objects or per-frame cap
        for (s in pendingMissingObj) gameState.syncMapObjectsQueue.add(s)
        if (pendingNotApplied.isNotEmpty()) syncBacklog.addAll(pendingNotApplied)
    }

    /**
     * The order matters: syncs are applied before targets are resolved and before views are
     * collected, so draw sees this frame's state. act must run before draw.
     */
    fun act(delta: Float) {
        gameState.hero?.tick(delta)
        gameState.remoteObjectProcessor.pollQueues()
        syncFields()
        pollBulletsQueue()
        visualSelectObject()
        bullets.forEach { it.act(delta) }

        // Gravity of 190 units/s² reduces vy, while drag acts only on vx. At delta 0.016 the drag
        // factor is 0.9552. The 0.22 clamp keeps it at or above 0.78 for frames longer than about
        // 0.079 s.
        val G = 190f
        var i: Int
        i = 0
        while (i < casingsFx.size) {
            val c = casingsFx[i]
            c.ttl -= delta
            c.x += c.vx * delta
            c.y += c.vy * delta
            c.vy -= G * delta
            val drag = 1f - (2.8f * delta).coerceIn(0f, 0.22f)
            c.vx *= drag
            c.rot += c.rotSpeed * delta
            // The index advances only when the element is kept, because removeAt shifts the next
            // element into slot i.
            if (c.ttl <= 0f) casingsFx.removeAt(i) else i++
        }

        i = 0
        while (i < sparksFx.size) {
            val s = sparksFx[i]
            s.ttl -= delta
            if (s.ttl <= 0f) sparksFx.removeAt(i) else i++
        }

        // Blood uses gravity of 265 and drag capped at 0.18, so the factor never drops below 0.82.
        val G2 = 265f
        i = 0
        while (i < bloodDropsFx.size) {
            val b = bloodDropsFx[i]
            b.ttl -= delta
            b.x += b.vx * delta
            b.y += b.vy * delta
            b.vy -= G2 * delta
            val drag = 1f - (2.2f * delta).coerceIn(0f, 0.18f)
            b.vx *= drag
            b.rot += b.rotSpeed * delta
            if (b.ttl <= 0f) bloodDropsFx.removeAt(i) else i++
        }

        // Floating numbers age here. overlayDraw fades them out over their last quarter second.
        gameState.updateFloatingNumbers(delta)

        gameState.activeLocalControllers.keys.forEach {
            gameState.activeLocalControllers[it]?.act(delta)
        }

        // Коллизия (локальная)
        val player = gameState.remoteControllers[gameState.hero?.playerId] as? Player
        if (player != null && (player.currentState is Player.State.Walk || player.currentState is Player.State.Run)) {
            val predictedX = player.x + cos(player.direction) * player.speed * delta
            val predictedY = player.y + sin(player.direction) * player.speed * delta / 1.5f

            // Only static objects currently active in the distance processor are tested. Each AABB
            // is relative to its object, so it is shifted by the object's position before the
            // overlap test against the 24×24 box.
            val staticObjects = gameState.objectDistanceProcessor.getActiveLocalControllers().values
                .filterIsInstance<StaticMapObject>()

            val radius = 12f
            val characterRect = Rectangle(predictedX - radius, predictedY - radius, radius * 2, radius * 2)

            val isColliding = staticObjects.any { staticObj ->
                staticObj.aABB.any { aabb ->
                    val rect = Rectangle(aabb.x + staticObj.x, aabb.y + staticObj.y, aabb.width, aabb.height)
                    rect.overlaps(characterRect)
                }
            }

            // When running, the flag is still cleared on a free path, but the position is not
            // advanced here.
            if (isColliding) {
                gameState.hero?.collisionBlocked = true
            } else {
                gameState.hero?.collisionBlocked = false
                // Сдвигаем локально только при ходьбе
                if (player.currentState is Player.State.Walk) {
                    player.x = predictedX
                    player.y = predictedY
                }
            }
        }

        // Удалённые объекты
        gameState.remoteControllers.keys.forEach {
            gameState.remoteObjectProcessor.getObject(it)?.act(delta)
        }

        // Сборка отрисовки
        mapGroup = ArrayList<MapObjectView>()
        lights = ArrayList<MapObjectView>()

        gameState.activeLocalControllers.entries.forEach { (_, obj) ->
            obj.views.values.forEach {
                if (it.drawType is PzoObject.DrawType.Diffuse) {
                    mapGroup.add(it)
                } else {
                    lights.add(it)
                }
            }
        }
        gameState.remoteControllers.entries.forEach { (_, obj) ->
            obj.views.values.forEach {
                if (it.drawType is PzoObject.DrawType.Diffuse) {
                    mapGroup.add(it)
                } else {
                    lights.add(it)
                }
            }
        }

        // DEBUG: Check mapGroup size
        if (mapGroup.isEmpty() && gameState.activeLocalControllers.isNotEmpty()) {
            println("Map.act: WARNING - have ${gameState.activeLocalControllers.size} active local controllers but mapGroup is empty!")
        }

        // Views act before sorting, so any change act makes to a view's depth counts in this
        // frame's order.
        mapGroup.forEach { it.act(delta) }
        lights.forEach { it.act(delta) }

        // Depth sort ONLY Diffuse objects (mapGroup). Lights stay in `lights` for emissive masking.
        // Rule: visually higher objects are beyond first => draw them first.
        mapGroup.sortWith { a, b ->
            val ah = a.sortDepthY()
            val bh = b.sortDepthY()
            when {
                ah > bh -> -1
                ah < bh -> 1
                else -> 0
            }
        }
    }
}
