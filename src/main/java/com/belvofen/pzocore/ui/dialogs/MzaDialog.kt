/*
 * A timing minigame dialog: a slider bounces across a red bar, and the player clicks to stop it
 * inside a green zone. openForSignal sets the zone width from the signal's grade and a hero skill,
 * seeds the zone position and the slider speed from the signal id, lays out the bars, resets the
 * slider and shows the dialog on the HUD stage. act moves the slider each frame and closes the
 * dialog when the signal object is gone. A click on root calls tryCatch, which freezes the slider,
 * tests its center against the zone and, on a hit, sends UpItemRequestBin. The background is
 * picked from a purchased skin or the hero's best device and reloaded on every open.
 */
package com.belvofen.pzocore.ui.dialogs

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.belvofen.pzocore.entities.Hero
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.mapobjects.ArtifactSignal
import com.belvofen.pzocore.ui.hud.Hud
import com.belvofen.pzoprotocol.items.UpItemRequestBin
import kotlin.random.Random

class MzaDialog(
    private val gameState: GameState,
    skin: Skin,
    private val hud: Hud
) : Dialog("", skin) {

    /**
     * The dialog owns this texture; refreshBackground disposes the old one after the swap.
     */
    private var bgTexture: Texture = Texture(safeMzaBgPath())
    private val bg = Image(bgTexture)

    private val slider = Image(Texture("mza/mza_slider.png"))
    /**
     * These 1x1 textures are stretched by setSize to any width; barRed's texture is replaced in
     * init.
     */
    private val barRed = Image(makeSolidTex(1, 1, 200, 0, 0, 255))
    private val barYellowL = Image(makeSolidTex(1, 1, 255, 200, 0, 255))
    private val barYellowR = Image(makeSolidTex(1, 1, 255, 200, 0, 255))
    private val clickMarker = Image(makeSolidTex(1, 1, 255, 255, 255, 255)).apply { isVisible = false }

    private val barGreen = Image(makeSolidTex(1, 1, 0, 180, 0, 255))

    private val root = Group()

    /**
     * -1 means no active round; act and tryCatch also treat any id <= 0 as idle.
     */
    private var signalId = -1
    /**
     * +1 moves the slider right, -1 moves it left.
     */
    private var dir = 1f
    private var frozen = false
    private var lastClickCenterX = 0f

    // скорость ползунка (px/sec)
    private val baseSpeed = 380f
    /**
     * Set per signal by pickSpeed to between 323 (0.85 × 380) and 380 px/sec.
     */
    private var currentSpeed = baseSpeed

    /**
     * The new texture is created and assigned before the old one is disposed, so bg never draws a
     * disposed texture.
     */
    fun refreshBackground() {
        val path = safeMzaBgPath()
        val oldTex = bgTexture
        bgTexture = Texture(path)
        bg.drawable = TextureRegionDrawable(TextureRegion(bgTexture))
        oldTex.dispose()
    }

    private val rootW = 300f
    private val rootH = 600f

    // Геометрия бара
    private val leftX = 45f
    private val rightX = 255f
    private val barY = 120f
    private val barH = 12f
    /**
     * The slider sits 18px above the bar's bottom edge, which is 6px above the top of the 12px
     * bar.
     */
    private val sliderY = barY + 18f

    // Зона зелёная (динамическая)
    private var zoneCenterX = (leftX + rightX) * 0.5f
    /**
     * The half-width of the green zone, which is also the hit radius in tryCatch; it is reset by
     * openForSignal.
     */
    private var zoneHalf = 22f
    private val yellowW = 12f

    companion object {
        private const val ISCHEYKA_SKILL_ID = 18
        private const val MZA_PERK_ZONE_BONUS = 6f
    }

    /**
     * A higher number means a better device; null marks a type that is not one of these devices.
     */
    private fun mzaRank(typeItem: String): Int? = when (typeItem) {
        "device_mza_1" -> 2
        "device_mza" -> 1
        "device_mza_donat" -> 3 // топ
        else -> null
    }

    /**
     * Collects type strings from bag items, equipped items and the four worn slots. It then
     * returns the best-ranked one, or null when none is a device. When two are tied, maxByOrNull
     * keeps the first one found.
     */
    private fun bestMzaDeviceType(hero: Hero): String? {
        val inv = hero.inventory

        val types = buildList {
            for (i in 0 until inv.items.size) add(inv.items[i].template.typeItem)
            for (i in 0 until inv.equip.size) add(inv.equip[i].template.typeItem)

            inv.gun?.let { add(it.template.typeItem) }
            inv.gloves?.let { add(it.template.typeItem) }
            inv.boots?.let { add(it.template.typeItem) }
            inv.armor?.let { add(it.template.typeItem) }
        }

        return types
            .mapNotNull { t -> mzaRank(t)?.let { t to it } }
            .maxByOrNull { it.second }
            ?.first
    }

    /**
     * Only these three paths count as bought skins; any other stored path falls back to the device
     * default.
     */
    private fun isPurchasedMzaSkinPath(path: String): Boolean {
        return when (path) {
            "mza/mza_bg_forest.png" -> true
            "mza/mza_bg_blood.png" -> true
            "mza/mza_bg_city.png" -> true
            else -> false
        }
    }

    private fun defaultBgForDeviceType(typeItem: String?): String {
        return when (typeItem) {
            "device_mza_1" -> "mza/mza_bg.png"
            "device_mza" -> "mza/mza_bg_prototip.png"
            "device_mza_donat" -> "mza/mza_bg_donat.png"
            else -> "mza/mza_bg.png"
        }
    }

    /**
     * Example: with no hero, the path defaults to mza/mza_bg.png, which is not a bought skin. No
     * device is found, so the default background for null is used.
     */
    private fun safeMzaBgPath(): String {
        val hero = gameState.hero
        val customPath = hero?.mzaBg ?: "mza/mza_bg.png"

        val chosen = if (isPurchasedMzaSkinPath(customPath)) {
            customPath
        } else {
            val bestDevice = hero?.let { bestMzaDeviceType(it) }
            defaultBgForDeviceType(bestDevice)
        }

        // последнее страхование от несуществующего файла
        return if (Gdx.files.internal(chosen).exists()) chosen else "mza/mza_bg.png"
    }

    init {
        isMovable = false
        isResizable = false
        // A fully transparent 1x1 texture hides the dialog frame, so only the bg image shows.
        background = Image(makeSolidTex(1, 1, 0, 0, 0, 0)).drawable

        // IMPORTANT: root нужно “пинать” размером
        root.setSize(rootW, rootH)

        bg.setSize(rootW, rootH)
        bg.setPosition(0f, 0f)

        slider.setSize(11f, 13f)
        slider.setPosition(leftX, sliderY)

        (barRed.drawable as TextureRegionDrawable).region.texture.dispose()
        barRed.drawable = Image(makeRoundedBarTex((rightX - leftX).toInt(), barH.toInt(), 200, 0, 0, 255)).drawable

        barRed.setSize(rightX - leftX, barH)
        barRed.setPosition(leftX, barY)

        barYellowL.setSize(yellowW, barH)
        barYellowR.setSize(yellowW, barH)

        barGreen.setSize(zoneHalf * 2f, barH)

        // The order of adding sets the draw order: bg at the back, the yellow frames over the
        // green zone, and the slider on top.
        root.addActor(bg)
        root.addActor(barRed)
        root.addActor(barGreen)
        root.addActor(barYellowL)
        root.addActor(barYellowR)
        root.addActor(slider)

        // маркер клика (по умолчанию скрыт)
        clickMarker.setSize(2f, barH + 20f)
        clickMarker.setPosition(leftX, barY - 10f)
        root.addActor(clickMarker)

        contentTable.clear()
        contentTable.add(root).width(root.width).height(root.height)

        // Clicks on any child bubble up to root, so a click anywhere in the dialog calls tryCatch.
        root.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                tryCatch()
            }
        })
    }

    fun openForSignal(signalId: Int) {
        this.signalId = signalId

        refreshBackground()

        // --- зона: грейд -> ширина ---
        val obj = gameState.remoteObjectProcessor.getObject(signalId) as? ArtifactSignal
        val grade = obj?.grade ?: 1

        // Example: a grade 2 signal and the skill give 14 + 6 = 20, so the green zone is 40px
        // wide.
        val baseHalf = if (grade >= 2) 14f else 20f

        val hero = gameState.hero
        val hasIscheyka = hero?.skills?.contains(ISCHEYKA_SKILL_ID) == true

        zoneHalf = baseHalf + if (hasIscheyka) 6f else 0f

        // --- зона: случайная позиция (signalId -> seed) ---
        zoneCenterX = pickZoneCenterX(signalId)

        // --- сложность/скорость (signalId -> seed) ---
        currentSpeed = pickSpeed(signalId)

        layoutBars()
        dir = 1f
        slider.setPosition(leftX, sliderY)
        frozen = false
        lastClickCenterX = 0f

        show(hud.stage)

        val pad = 40f
        // show centers the dialog, so this runs afterward to move it 40px from the left while
        // keeping it centered vertically.
        setPosition(pad, (hud.stage.height - height) / 2f)
    }

    private fun pickSpeed(signalId: Int): Float {
        val minMul = 0.85f
        val maxMul = 1.00f

        // The seeded Random makes the same signal id always give the same speed. Integer overflow
        // on large ids only wraps the seed, so the result stays repeatable.
        val seed = signalId * 7919 + 54321
        val rnd = Random(seed)
        val mul = minMul + rnd.nextFloat() * (maxMul - minMul)
        return baseSpeed * mul
    }

    private fun pickZoneCenterX(signalId: Int): Float {
        // зелёный бар находится в [leftX, rightX], а жёлтые рамки по краям.
        val margin = zoneHalf + yellowW + 2f
        val minX = leftX + margin
        val maxX = rightX - margin

        // если вдруг пространство совсем маленькое — берём центр
        if (maxX <= minX) return (leftX + rightX) * 0.5f

        val seed = signalId * 9973 + 12345
        val rnd = Random(seed)
        return minX + rnd.nextFloat() * (maxX - minX)
    }

    override fun act(delta: Float) {
        super.act(delta)

        // ✅ закрыть если сигнал исчез
        if (isVisible && signalId != -1) {
            val sig = gameState.remoteObjectProcessor.getObject(signalId) as? ArtifactSignal
            if (sig == null) {
                frozen = false
                signalId = -1
                hud.showMessage("Сигнал пропал")
                hide()
            }
        }
        if (signalId <= 0) return

        if (frozen) return

        val speed = 360f
        var nx = slider.x + dir * currentSpeed * delta

        // slider.x is the slider's left edge; it is clamped to the bar's ends and the direction
        // flips, so the slider bounces.
        if (nx >= rightX) {
            nx = rightX
            dir = -1f
        } else if (nx <= leftX) {
            nx = leftX
            dir = 1f
        }

        slider.setPosition(nx, slider.y)
    }

    private fun tryCatch() {
        if (signalId <= 0) return

        frozen = true

        // центр ползунка по X
        val sliderCenterX = slider.x + slider.width * 0.5f
        lastClickCenterX = sliderCenterX

        // показать маркер, чтобы видеть реально ли клик в сцену
        clickMarker.isVisible = true
        clickMarker.setPosition(sliderCenterX - clickMarker.width * 0.5f, barY - 10f)

        // радиус зависит от уровня сигнала (zoneHalf)
        val ok = kotlin.math.abs(sliderCenterX - zoneCenterX) <= zoneHalf
        println("MZA CHECK: sliderCenterX=$sliderCenterX zoneCenterX=$zoneCenterX zoneHalf=$zoneHalf ok=$ok")

        if (!ok) {
            hud.showMessage("Не попал в зелёную зону")
            hide()
            return
        }

        // The signal may have disappeared since the last frame, so it is checked again before the
        // request is sent.
        val sig = gameState.remoteObjectProcessor.getObject(signalId) as? ArtifactSignal
        if (sig == null) {
            frozen = false
            signalId = -1
            hud.showMessage("Сигнал пропал")
            hide()
            return
        }

        // попал → отправляем серверу
        gameState.connection.send(UpItemRequestBin(signalId))

        // Resetting the state ends the round, so act stops moving the slider until the next
        // openForSignal.
        frozen = false
        signalId = -1
        hide()
    }

    // -------------------------
    // Layout + textures helpers
    // -------------------------

    private fun layoutBars() {
        // зелёная зона
        val gLeft = zoneCenterX - zoneHalf
        val gRight = gLeft + zoneHalf * 2f

        barGreen.setPosition(gLeft, barY)
        barGreen.setSize(zoneHalf * 2f, barH)

        // рамки по краям зелёной зоны
        barYellowL.setPosition(gLeft - yellowW, barY)
        barYellowR.setPosition(gRight, barY)
    }

    private fun makeRoundedBarTex(w: Int, h: Int, r: Int, g: Int, b: Int, a: Int): Texture {
        // Each size is raised to at least 2 so the radius hh/2 is at least 1.
        val ww = if (w < 2) 2 else w
        val hh = if (h < 2) 2 else h

        val pm = Pixmap(ww, hh, Pixmap.Format.RGBA8888)
        // ✅ полностью очистить
        pm.setBlending(Pixmap.Blending.None)
        pm.setColor(0f, 0f, 0f, 0f)
        pm.fill()
        pm.setBlending(Pixmap.Blending.SourceOver)

        pm.setColor(r / 255f, g / 255f, b / 255f, a / 255f)

        // For 210x12 the radius is 6. A rectangle spans x 6..204, and circles at x 6 and 203 round
        // off both ends into a pill shape.
        val radius = hh / 2

        // центр — обычные прямоугольники
        pm.fillRectangle(radius, 0, ww - radius * 2, hh)
        pm.fillCircle(radius, radius, radius)
        pm.fillCircle(ww - radius - 1, radius, radius)

        // The Texture uploads the pixmap's pixels, so the pixmap can be disposed right after.
        val tex = Texture(pm)
        pm.dispose()
        return tex
    }

    private fun makeSolidTex(w: Int, h: Int, r: Int, g: Int, b: Int, a: Int): Texture {
        val pm = Pixmap(w, h, Pixmap.Format.RGBA8888)
        pm.setColor(r / 255f, g / 255f, b / 255f, a / 255f)
        pm.fill()
        val tex = Texture(pm)
        pm.dispose()
        return tex
    }

}
