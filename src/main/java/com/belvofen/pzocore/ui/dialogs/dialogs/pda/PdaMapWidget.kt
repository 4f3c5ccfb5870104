/*
 * Shows the minimap region held by GameState inside a clipped viewport, lets the user pan it by
 * left-drag and zoom it by mouse wheel or zoomIn/zoomOut, and lays hero, controller and map-object
 * markers over it. Pan and zoom are shared state: every path that changes them then calls clampPan
 * and updateLayoutInternal, which moves the image, the sector grid and the markers together.
 * Marker positions all use one mapping: world coordinate minus the minimap origin, divided by the
 * downscale, times zoom, plus pan. layout and updateFromGameState reset to a fit zoom when the
 * viewport or region size changes, and act moves the hero icon every frame.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.ui.views.MapObjectAnimationView
import com.belvofen.pzocore.ui.views.MapObjectTextureView
import kotlin.math.min

/**
 * All map content lives in mapLayer, so panX/panY are offsets of the map image's bottom-left
 * corner from the viewport's bottom-left corner.
 */
class PdaMapWidget(private val gameState: GameState, skin: Skin) : WidgetGroup() {
    private val mapImage = Image()
    /**
     * Centered on the hero's point by updateHeroMarker, which subtracts half of this 25x25 size.
     */
    private val heroIcon = Image(Texture("pda/pxy.png")).apply { setSize(25f, 25f); color = Color.GREEN }
    private val coordsLabel = Label("x: 0 y: 0", skin)

    // Слой, в который складываем карту/сетку/иконку. Используем его как "viewport".
    private val mapLayer = WidgetGroup().apply { setTransform(false) }
    private val sectorGridOverlay = SectorGridOverlay(skin)

    /**
     * Combines the object count and map id; rebuildObjectMarkersIfNeeded compares against it.
     */
    private var lastObjectsHash: Int = 0
    /**
     * A white 16x16 pixmap at alpha 0.9 becomes the texture, so each Image's color sets the final
     * tint; the pixmap can be disposed once the Texture has been created from it.
     */
    private val markerTex: Texture by lazy {
        val w = 16
        val h = 16
        val pix = com.badlogic.gdx.graphics.Pixmap(w, h, com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888)
        pix.setColor(1f, 1f, 1f, 0.9f)
        pix.fill()
        val tx = Texture(pix)
        pix.dispose()
        tx
    }

    /**
     * Each Image here carries its world position as floatArrayOf(x, y) in userObject, read back on
     * every reposition.
     */
    private val npcMarkers = ArrayList<Image>()
    private var lastNpcRebuildMs: Long = 0L



    /**
     * Both stay zero here, so the view covers the whole widget; layout subtracts them from width
     * and height.
     */
    private var viewPad = 0f
    private var labelH = 0f


    // вычисляется во время layout()
    private var viewX = viewPad
    private var viewY = viewPad
    /**
     * Start at 1, matching the coerceAtLeast(1f) floor in layout.
     */
    private var viewW = 1f
    private var viewH = 1f

    // zoom/pan
    private var zoom = 1f
    /**
     * Every zoom change is clamped to this range; the low bound lets very large regions shrink to
     * fit.
     */
    private val zoomMin = 0.01f
    private val zoomMax = 20f
    /**
     * Zero or negative whenever the map is wider or taller than the view, because clampPan keeps
     * the range [view - map, 0].
     */
    private var panX = 0f
    private var panY = 0f

    private var dragging = false
    private var lastDragX = 0f
    private var lastDragY = 0f

    // чтобы пересчитывать fit-zoom только когда реально меняется размер/регион
    private var lastRegionW = -1
    private var lastRegionH = -1
    private var lastViewW = 0f
    private var lastViewH = 0f

    // cached clip rect
    private val clipBoundsLocal = Rectangle()
    private val scissors = Rectangle()

    // как сильно "увеличить" карту относительно fit (1.0 = ровно к экрану)
    private val initialZoomScale = 1.05f

    /**
     * Fixed preferred size, also applied in init so the view is never zero before the first
     * layout.
     */
    override fun getPrefWidth(): Float = 641f
    override fun getPrefHeight(): Float = 523f

    override fun layout() {
        super.layout()

        // рассчитываем область отображения
        viewX = viewPad
        viewY = viewPad
        // Floor at 1 so calcFitZoom never divides into a zero view.
        viewW = (width - viewPad * 2f).coerceAtLeast(1f)
        viewH = (height - viewPad * 2f - labelH).coerceAtLeast(1f)

        mapLayer.setPosition(viewX, viewY)
        mapLayer.setSize(viewW, viewH)

        coordsLabel.setPosition(6f, height - 22f)


        coordsLabel.isVisible = false

        // With no region yet, only the view rectangle and label are positioned.
        val r = gameState.minimapRegion ?: return

        val regionW = r.regionWidth
        val regionH = r.regionHeight

        // A change of either size resets zoom to fit and pan to zero; otherwise the current zoom
        // and pan are only re-clamped and reapplied.
        val viewChanged = (viewW != lastViewW || viewH != lastViewH)
        val regionChanged = (regionW != lastRegionW || regionH != lastRegionH)

        if (viewChanged || regionChanged) {
            lastViewW = viewW
            lastViewH = viewH
            lastRegionW = regionW
            lastRegionH = regionH

            // сброс zoom/pan под новый регион
            zoom = calcFitZoom(regionW.toFloat(), regionH.toFloat())
            panX = 0f
            panY = 0f
            mapImage.setSize(regionW * zoom, regionH * zoom)
            clampPan()
            updateLayoutInternal()
        } else {
            // размеры не менялись — только перепозиционируем под новые width/height
            clampPan()
            updateLayoutInternal()
        }
    }

    override fun draw(batch: Batch, parentAlpha: Float) {
        // Runs a pending layout first so view bounds and pan are current.
        validate()

        // 1) draw без самого mapLayer
        val wasVisible = mapLayer.isVisible
        mapLayer.isVisible = false
        super.draw(batch, parentAlpha)
        mapLayer.isVisible = wasVisible

        // Without a stage there is no camera to compute scissors from, so the map layer is not
        // drawn.
        val st = stage ?: return

        // 2) включаем scissor для зоны карты
        batch.flush()

        // Puts the batch in this group's local space, which calculateScissors reads through
        // batch.transformMatrix and mapLayer draws in.
        applyTransform(batch, computeTransform())

        clipBoundsLocal.set(viewX, viewY, viewW, viewH)
        ScissorStack.calculateScissors(st.camera, batch.transformMatrix, clipBoundsLocal, scissors)

        // pushScissors returns false for an empty area, which skips drawing; the flush before
        // popping makes the queued map sprites render while the scissor is still on.
        if (ScissorStack.pushScissors(scissors)) {
            // рисуем саму "сцену карты"
            mapLayer.draw(batch, parentAlpha)
            batch.flush()
            ScissorStack.popScissors()
        }

        // Restores the batch transform replaced by applyTransform.
        resetTransform(batch)
    }



    /**
     * Points outside the view rectangle never reach this group or its children.
     */
    override fun hit(x: Float, y: Float, touchable: Boolean): Actor? {
        if (!isInsideView(x, y)) return null
        return super.hit(x, y, touchable)
    }

    init {
        // начальные размеры чтобы не было нулей
        setSize(prefWidth, prefHeight)

        mapImage.setPosition(0f, 0f)

        mapLayer.addActor(mapImage)
        mapLayer.addActor(sectorGridOverlay)
        mapLayer.addActor(heroIcon)

        addActor(mapLayer)
        addActor(coordsLabel)

        // Needed so the input listener below receives events.
        touchable = Touchable.enabled

        addListener(object : InputListener() {
            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                // Only left-button presses inside the view start a drag; returning true keeps drag
                // and up events coming to this listener, and scroll focus routes wheel events
                // here.
                if (!isInsideView(x, y)) return false
                if (button != com.badlogic.gdx.Input.Buttons.LEFT) return false
                dragging = true
                stage?.setScrollFocus(this@PdaMapWidget)
                lastDragX = x
                lastDragY = y
                return true
            }

            // The map follows the cursor one to one: the pointer delta is added straight to pan.
            override fun touchDragged(event: InputEvent, x: Float, y: Float, pointer: Int) {
                if (!dragging) return
                val dx = x - lastDragX
                val dy = y - lastDragY
                lastDragX = x
                lastDragY = y
                panX += dx
                panY += dy
                clampPan()
                updateLayoutInternal()
            }

            override fun touchUp(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int) {
                dragging = false
            }

            // Positive amountY zooms out by 15%, any other value zooms in by 15%; from zoom 1 that
            // gives 0.85 or 1.15.
            override fun scrolled(event: InputEvent, x: Float, y: Float, amountX: Float, amountY: Float): Boolean {
                if (!isInsideView(x, y)) return false

                val oldZoom = zoom
                val step = 0.15f

                // до изменения запоминаем локально (в координатах карты)
                val before = screenToMapLocal(x, y)

                zoom = if (amountY > 0f) zoom * (1f - step) else zoom * (1f + step)
                zoom = MathUtils.clamp(zoom, zoomMin, zoomMax)

                val r = gameState.minimapRegion
                if (r != null && zoom != oldZoom) {
                    mapImage.setSize(r.regionWidth * zoom, r.regionHeight * zoom)
                }

                // после изменения — двигаем pan так, чтобы курсор остался на той же точке карты
                val after = screenToMapLocal(x, y)
                // Shifts pan so the same map point stays under the cursor. Example: cursor at 100,
                // pan 0, zoom 1 to 1.15: before 100, after 86.96, pan += -13.04 * 1.15 = -15, and
                // (100 + 15) / 1.15 = 100; clampPan may still move it.
                panX += (after.first - before.first) * zoom
                panY += (after.second - before.second) * zoom

                clampPan()
                updateLayoutInternal()
                return true
            }
        })
    }

    /**
     * Edges count as inside; coordinates are this group's local ones.
     */
    private fun isInsideView(x: Float, y: Float): Boolean {
        return x >= viewX && x <= viewX + viewW && y >= viewY && y <= viewY + viewH
    }

    /**
     * Inverts the pan and zoom mapping, giving a position in unscaled region pixels.
     */
    private fun screenToMapLocal(x: Float, y: Float): Pair<Float, Float> {
        // x,y уже в локальных координатах WidgetGroup
        val vx = x - viewX
        val vy = y - viewY
        return Pair((vx - panX) / zoom, (vy - panY) / zoom)
    }

    /**
     * The drawable is replaced on each call, but zoom and pan reset only when the region size
     * changes; same-size regions keep the user's view.
     */
    fun updateFromGameState() {
        val r = gameState.minimapRegion ?: return
        mapImage.drawable = TextureRegionDrawable(r)

        val regionW = r.regionWidth
        val regionH = r.regionHeight

        // если сменилась карта/регион - пересчитываем fit
        if (regionW != lastRegionW || regionH != lastRegionH) {
            lastRegionW = regionW
            lastRegionH = regionH

            zoom = calcFitZoom(regionW.toFloat(), regionH.toFloat())
            panX = 0f
            panY = 0f

            mapImage.setSize(regionW * zoom, regionH * zoom)

            clampPan()
            updateLayoutInternal()
        }

        updateHeroMarker()
    }

    /**
     * Needs the hero's Player in remoteObjectProcessor; without it neither label nor icon updates.
     * Example: origin 100, downscale 4, x 500 gives 100 map pixels; at zoom 0.5 and pan -20 the
     * icon center is at 30.
     */
    private fun updateHeroMarker() {
        val hero = gameState.hero ?: return
        val p = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player ?: return


        coordsLabel.setText("x: ${p.x.toInt()} y: ${p.y.toInt()}")

        // downscale и origin берём из GameState
        val down = gameState.minimapDownscale.coerceAtLeast(1)
        val ox = gameState.minimapOriginWorldX
        val oy = gameState.minimapOriginWorldY

        val mx = (p.x - ox).toFloat() / down
        val my = (p.y - oy).toFloat() / down

        val mapScreenX = panX + mx * zoom
        val mapScreenY = panY + my * zoom

        heroIcon.setPosition(mapScreenX - heroIcon.width / 2f, mapScreenY - heroIcon.height / 2f)
    }

    // Перемещает всё содержимое карты на mapLayer
    private fun updateLayoutInternal() {
        mapImage.setPosition(panX, panY)

        // The grid gets its parameters only once a region size is known.
        if (lastRegionW > 0 && lastRegionH > 0) {
            sectorGridOverlay.updateParams(panX, panY, zoom, lastRegionW, lastRegionH)
        }

        updateNpcMarkersPosition()


        updateObjectMarkersPosition()
    }


    /**
     * The hero moves continuously, so its marker is repositioned every frame while a region
     * exists.
     */
    override fun act(delta: Float) {
        super.act(delta)
        if (gameState.minimapRegion != null) updateHeroMarker()

    }

    /**
     * Smaller of the two axis ratios so the whole region fits, scaled by initialZoomScale;
     * non-positive sizes give 1.
     */
    private fun calcFitZoom(mapW: Float, mapH: Float): Float {
        if (mapW <= 0f || mapH <= 0f) return 1f
        val zx = viewW / mapW
        val zy = viewH / mapH
        val fit = min(zx, zy)
        return MathUtils.clamp(fit * initialZoomScale, zoomMin, zoomMax)
    }

    // Ограничиваем pan чтобы карта не уезжала полностью
    private fun clampPan() {
        val mw = mapImage.width
        val mh = mapImage.height

        // если карта меньше viewport — по X прижимаем к краю, по Y центрируем
        if (mw <= viewW) panX = 0f
        else panX = MathUtils.clamp(panX, viewW - mw, 0f)

        if (mh <= viewH) panY = (viewH - mh) / 2f
        else panY = MathUtils.clamp(panY, viewH - mh, 0f)
    }
    /**
     * Within 250 ms of the last rebuild markers are only repositioned; otherwise all are removed
     * and recreated from remoteControllers, skipping the hero's id (-1 when there is no hero).
     */
    private fun rebuildNpcMarkersThrottled() {
        val now = System.currentTimeMillis()
        if (now - lastNpcRebuildMs < 250) { // 4 раза/сек
            updateNpcMarkersPosition()
            return
        }
        lastNpcRebuildMs = now

        // удаляем старые маркеры
        npcMarkers.forEach { it.remove() }
        npcMarkers.clear()

        val controllers = gameState.remoteControllers.values

        for (c in controllers) {
            if (c.id == (gameState.hero?.playerId ?: -1)) continue

            val wx = readFloatField(c, "x") ?: continue
            val wy = readFloatField(c, "y") ?: continue

            // Prefers a visible view, then any view; controllers without views get no marker.
            val anyView = c.views.values.firstOrNull { it.isVisible } ?: c.views.values.firstOrNull() ?: continue

            // Texture views use the whole texture, animation views their first frame; other view
            // types are skipped.
            val region: TextureRegion = when (anyView) {
                is MapObjectTextureView -> TextureRegion(anyView.texture)
                is MapObjectAnimationView -> anyView.animationFrames[0]
                else -> continue
            }

            val marker = Image(TextureRegionDrawable(region)).apply {
                setSize(14f, 14f)
                userObject = floatArrayOf(wx, wy)
            }

            mapLayer.addActor(marker)
            npcMarkers.add(marker)
        }

        updateNpcMarkersPosition()
    }

    /**
     * Markers are centered on their point and stay 14x14 at every zoom, since scale is reset to 1.
     */
    private fun updateNpcMarkersPosition() {
        val down = gameState.minimapDownscale.coerceAtLeast(1)
        val ox = gameState.minimapOriginWorldX
        val oy = gameState.minimapOriginWorldY

        for (m in npcMarkers) {
            val wpos = m.userObject as? FloatArray ?: continue
            val wx = wpos[0]
            val wy = wpos[1]

            val mx = (wx - ox).toFloat() / down
            val my = (wy - oy).toFloat() / down

            val sx = panX + mx * zoom
            val sy = panY + my * zoom

            m.setPosition(sx - m.width / 2f, sy - m.height / 2f)
            m.scaleX = 1f
            m.scaleY = 1f
        }
    }
    private val objectMarkers = ArrayList<Image>()


    /**
     * Rebuilds only when the object count or map id changes, or when no markers exist yet.
     */
    private fun rebuildObjectMarkersIfNeeded() {
        val map = gameState.map ?: return
        val objs = map.objects ?: return

        val hash = objs.size * 31 + gameState.currentMapId.hashCode()
        if (hash == lastObjectsHash && objectMarkers.isNotEmpty()) return
        lastObjectsHash = hash

        objectMarkers.forEach { it.remove() }
        objectMarkers.clear()

        for (o in objs) {

            // позиция и размер берём рефлексией, чтобы точно работало даже если у объектов разные поля
            val x = readFloatField(o, "x") ?: continue
            val y = readFloatField(o, "y") ?: continue

            // Tries width, then w, then falls back to 16.
            val w = readFloatField(o, "width") ?: readFloatField(o, "w") ?: 16f
            val h = readFloatField(o, "height") ?: readFloatField(o, "h") ?: 16f

            val marker = Image(markerTex).apply {
                color = Color(0.7f, 0.7f, 0.7f, 0.9f)
                val down = gameState.minimapDownscale.coerceAtLeast(1)
                // Size is in minimap pixels, floored at 2 so tiny objects stay visible.
                setSize((w / down).coerceAtLeast(2f), (h / down).coerceAtLeast(2f))

                userObject = floatArrayOf(x, y)
            }

            mapLayer.addActor(marker)
            objectMarkers.add(marker)
        }

        updateObjectMarkersPosition()
    }

    /**
     * Unlike NPC markers, these are anchored at their bottom-left corner and scaled by zoom, so
     * they grow from that corner.
     */
    private fun updateObjectMarkersPosition() {
        val down = gameState.minimapDownscale.coerceAtLeast(1)
        val ox = gameState.minimapOriginWorldX
        val oy = gameState.minimapOriginWorldY

        for (m in objectMarkers) {
            val p = m.userObject as? FloatArray ?: continue
            val wx = p[0]
            val wy = p[1]

            val mx = (wx - ox).toFloat() / down
            val my = (wy - oy).toFloat() / down

            m.setPosition(panX + mx * zoom, panY + my * zoom)
            m.setScale(zoom)
        }
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses; a missing
     * field, an access failure or a non-numeric value gives null.
     */
    private fun readFloatField(obj: Any, fieldName: String): Float? {
        return try {
            val f = obj.javaClass.getDeclaredField(fieldName)
            f.isAccessible = true
            when (val v = f.get(obj)) {
                null -> null
                is Float -> v
                is Int -> v.toFloat()
                is Double -> v.toFloat()
                is Long -> v.toFloat()
                else -> null
            }
        } catch (_: Throwable) {
            null
        }
    }





    /** Зум относительно центра области карты */
    private fun zoomTo(newZoomRaw: Float) {
        // Keeps the map point at the viewport center fixed: it is computed at the old zoom and pan
        // is solved so it lands at the center at the new zoom; an unchanged clamped zoom returns
        // early.
        val r = gameState.minimapRegion ?: return
        val newZoom = MathUtils.clamp(newZoomRaw, zoomMin, zoomMax)
        if (newZoom == zoom) return

        // центр viewport
        val cx = viewX + viewW / 2f
        val cy = viewY + viewH / 2f

        // до изменения — то место карты, которое под центром (в локальных координатах mapLayer)
        val beforeX = (cx - (viewX + panX)) / zoom
        val beforeY = (cy - (viewY + panY)) / zoom

        zoom = newZoom

        // после изменения — пересчитываем panX/panY так, чтобы центр остался на том же месте
        panX = cx - viewX - beforeX * zoom
        panY = cy - viewY - beforeY * zoom

        mapImage.setSize(r.regionWidth * zoom, r.regionHeight * zoom)
        clampPan()
        updateLayoutInternal()
    }

    /**
     * Steps of 15% in and out; they are not inverses, since 1.15 * 0.85 = 0.9775.
     */
    fun zoomIn() = zoomTo(zoom * 1.15f)
    fun zoomOut() = zoomTo(zoom * 0.85f)
}
