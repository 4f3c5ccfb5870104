/*
 * Builds the bottom-right touch HUD: a shooting stick, reload, bolt and run buttons, and one
 * context action button, all placed at fixed coordinates inside a panel Group scaled by
 * MobileUi.rightHudScale(). The stick's listener lets one finger own it, clamps that finger's
 * offset to a radius and publishes pressed state, normalized length and aim angle through
 * read-only properties; onShootStart and onShootEnd bracket each touch. Game code drives the rest
 * through the public setters: setActionButtonState swaps the context button's icon and listener,
 * and setShootChargeProgress feeds a charge ring that is drawn only while the stick is held.
 */
package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.belvofen.pzocore.utils.MobileUi
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class RightDownPanel(
    skin: Skin,
    val onShootStart: () -> Unit,
    val onShootEnd: () -> Unit,
    val onReload: () -> Unit,
    val onTake: () -> Unit,
    val onTalk: () -> Unit,
    val onSit: () -> Unit,
    val onBolt: () -> Unit,
    val onRunToggle: () -> Unit,
    val onSynthesis: () -> Unit = {},
    val onWorkbench:()->Unit={}
) : Table() {
    val textureBg = TextureRegionDrawable(Texture(Gdx.files.internal("ui/actionbg.png")))
    val textureItems = Texture(Gdx.files.internal("ui/actions.png"))
    // Cuts the sheet into 8 equal columns in one row, so icons are picked as tmp[0][n]; for
    // example, a 512-pixel-wide sheet gives 64-pixel tiles.
    val tmp = TextureRegion.split(textureItems, textureItems.width / 8, textureItems.height / 1)

    // Resting opacity for every button; a press raises it to 0.95f and a release restores this
    // value.
    private val btnAlpha = 0.65f

    /** Единый масштаб правой HUD-панели под экран (как mobile-layout). */
    private val layoutS: Float = MobileUi.rightHudScale()

    // All sizes are design units multiplied by layoutS, so the whole panel scales as one unit.
    private val sizeShoot = 170f * layoutS
    private val sizeAction = 96f * layoutS

    private val panelW = 368f * layoutS
    private val panelH = 328f * layoutS

    /** Отступ колонки выстрела от правого края. */
    private val shootRightMargin = 12f * layoutS
    // With layoutS = 1 this gives 368 - 170 - 12 = 186, so the stick's right edge sits 12 units
    // inside the panel.
    private val shootX = panelW - sizeShoot - shootRightMargin
    private val leftColX = (30f) * layoutS

    /** Тайл поднятия предмета. */
    val takeImage = Image(tmp[0][1])
    val sitImage = Image(tmp[0][4])
    val talkImage = Image(tmp[0][5])
    val synthesisImage = Image(tmp[0][7])

    val workbenchImage=Image(tmp[0][7])

    // The centre is taken in the stick's own local space, because the listener gets coordinates
    // local to shootJoyBg, which sits at (0,0) in its group.
    private val joyCenterX get()  = sizeShoot / 2f
    private val joyCenterY get()  = sizeShoot / 2f
    // Offsets beyond this radius are clamped; with layoutS = 1 the radius is 44.2 units.
    private val maxJoyRadius = sizeShoot * 0.26f
    private val joyIconLift = sizeShoot * 0.06f

    /** Нажат ли прицельный стик. */
    var shootJoyPressed: Boolean = false
        private set

    /** Длина offset стика, нормирована по maxJoyRadius (0..1). */
    var shootJoyOffsetLen01: Float = 0f
        private set

    /** Угол смещения стика в радианах (atan2). null, если стик в центре. */
    var shootJoyAimRad: Float? = null
        private set

    // The icon covers half the stick, is centred and lifted by joyIconLift, and follows the
    // finger; touches are disabled so they pass to the stick background beneath it.
    val shootFireIcon = Image(TextureRegionDrawable(TextureRegion(tmp[0][0]))).apply {
        touchable = Touchable.disabled
        setSize(sizeShoot * 0.52f, sizeShoot * 0.52f)
        setPosition(
            joyCenterX - width / 2f,
            joyCenterY - height / 2f + joyIconLift
        )
    }

    /** Кольцо зарядки под стиком (0..100%), белый пиксель × масштаб + rotation. */
    private val shootChargeRing = ShootChargeRingActor(sizeShoot).apply {
        // Starts hidden; only setShootChargeProgress makes it visible.
        setSize(sizeShoot, sizeShoot)
        isVisible = false
        touchable = Touchable.disabled
    }

    private val shootJoyBg = Table().apply {
        setSize(sizeShoot, sizeShoot)
        background = textureBg
        color.a = btnAlpha
        touchable = Touchable.enabled

        addListener(object : InputListener() {
            // The finger that pressed first owns the stick until it lifts; any other pointer is
            // refused or ignored.
            private var activePointer: Int? = null

            // Clamps the offset by the factor k. For example, with radius 44.2 and a touch 88.4 to
            // the right, k = 0.5, the clamped offset is 44.2, the normalized length is 1 and the
            // angle is 0. Touches inside the radius keep k = 1. A near-zero offset counts as
            // centred, so the aim reads null.
            private fun updateJoyFromLocal(localX: Float, localY: Float) {
                val dx = localX - joyCenterX
                val dy = localY - joyCenterY
                val len = sqrt(dx * dx + dy * dy)
                if (len <= 0.0001f) {
                    shootJoyOffsetLen01 = 0f
                    shootJoyAimRad = null
                    shootFireIcon.setPosition(joyCenterX - shootFireIcon.width / 2f, joyCenterY - shootFireIcon.height / 2f + joyIconLift)
                    return
                }
                val k = min(1f, maxJoyRadius / len)
                val cdx = dx * k
                val cdy = dy * k
                // The coerceIn keeps float rounding from pushing the normalized length above 1.
                shootJoyOffsetLen01 = (sqrt(cdx * cdx + cdy * cdy) / maxJoyRadius).coerceIn(0f, 1f)
                shootJoyAimRad = atan2(cdy, cdx)
                shootFireIcon.setPosition(
                    joyCenterX + cdx - shootFireIcon.width / 2f,
                    joyCenterY + cdy - shootFireIcon.height / 2f + joyIconLift
                )
            }

            override fun touchDown(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                button: Int
            ): Boolean {
                // Не пропускаем событие дальше по сцене.
                event?.stop()
                // stop() runs before this check, so a refused second touch is still swallowed
                // rather than passed to the scene.
                if (activePointer != null) return false
                activePointer = pointer
                shootJoyPressed = true
                color.a = 0.95f
                updateJoyFromLocal(x, y)
                // The callback runs after the pressed state and aim are set, so it can read them
                // at once.
                onShootStart()
                return true
            }

            override fun touchDragged(event: InputEvent?, x: Float, y: Float, pointer: Int) {
                if (activePointer != pointer) return
                updateJoyFromLocal(x, y)
            }

            override fun touchUp(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                button: Int
            ) {
                // Only the owning finger releases the stick; all published state is reset before
                // onShootEnd, so the callback sees the released state.
                if (activePointer != pointer) return
                event?.stop()
                activePointer = null
                shootJoyPressed = false
                shootJoyOffsetLen01 = 0f
                shootJoyAimRad = null
                color.a = btnAlpha
                shootFireIcon.setPosition(
                    joyCenterX - shootFireIcon.width / 2f,
                    joyCenterY - shootFireIcon.height / 2f + joyIconLift
                )
                onShootEnd()
            }
        })
    }

    /** Группа стика выстрела: фон, кольцо зарядки и иконка. */
    val shootPadGroup: Group = Group().apply {
        // Children draw in the order added: the background, then the ring above it, then the icon
        // on top.
        setSize(sizeShoot, sizeShoot)
        setPosition(shootX, 0f)
        touchable = Touchable.enabled
        shootJoyBg.setPosition(0f, 0f)
        addActor(shootJoyBg)
        addActor(shootChargeRing)
        addActor(shootFireIcon)
    }

    val actionImage = Image()

    // Starts hidden, which matches beforeState = None, so an early setActionButtonState(None)
    // returns without changing anything.
    val actionButton = Table().apply {
        clearChildren()
        isVisible = false
        setPosition(leftColX, 128f * layoutS)
        width = sizeAction
        height = sizeAction
        background = textureBg
        color.a = btnAlpha
        add(actionImage).center()
        addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                onTake()
                super.clicked(event, x, y)
            }
        })
    }

    // Fires onReload on touch-down, not on click; returning true lets this listener receive the
    // matching touchUp, which restores the resting look.
    val reloadButton = Table().apply {
        setPosition(leftColX, 28f * layoutS)
        width = sizeAction
        height = sizeAction
        background = textureBg
        color.a = btnAlpha
        val reloadIcon = Image(tmp[0][2])
        add(reloadIcon).center()

        addListener(object : ClickListener() {
            override fun touchDown(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                button: Int
            ): Boolean {
                event?.stop()
                // The pressed look is a higher opacity and the icon shrunk to 96%.
                this@apply.color.a = 0.95f; reloadIcon.setScale(0.96f); onReload(); return true
            }

            override fun touchUp(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                button: Int
            ) {
                event?.stop()
                this@apply.color.a = btnAlpha; reloadIcon.setScale(1f)
            }
        })

    }

    val boltButton = Table().apply {
        // Sits in the stick's column, just above it, with a 20-unit gap.
        setPosition(shootX, sizeShoot + 20f * layoutS)
        width = sizeAction
        height = sizeAction
        background = textureBg
        color.a = btnAlpha
        val boltIcon = Image(tmp[0][3])
        add(boltIcon).center()

        addListener(object : ClickListener() {
            override fun touchDown(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                button: Int
            ): Boolean {
                event?.stop()
                // onBolt fires on every press, in the same way as reload.
                this@apply.color.a = 0.95f; boltIcon.setScale(0.96f); onBolt(); return true
            }

            override fun touchUp(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                button: Int
            ) {
                event?.stop()
                this@apply.color.a = btnAlpha; boltIcon.setScale(1f)
            }
        })
    }

    /** Кнопка переключения бега. */
    val runButton = Table().apply {
        setPosition(leftColX, 228f * layoutS)
        width = sizeAction
        height = sizeAction
        background = textureBg
        color.a = btnAlpha
        // Иконка бега. Если не загрузится — кнопка будет без картинки.
        val runTex = try { Texture(Gdx.files.internal("ui/run.png")) } catch (e: Exception) { null }
        val runIcon = runTex?.let { Image(TextureRegion(it)) }
        runIcon?.let { add(it).size(58f * layoutS, 58f * layoutS).center() }

        addListener(object : ClickListener() {
            override fun touchDown(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                button: Int
            ): Boolean {
                event?.stop()
                this@apply.color.a = 0.95f
                runIcon?.setScale(0.96f)
                // Only signals a toggle; the run state itself is kept by the caller.
                onRunToggle()
                return true
            }

            override fun touchUp(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                button: Int
            ) {
                event?.stop()
                this@apply.color.a = btnAlpha
                runIcon?.setScale(1f)
            }
        })
    }
    // The last state that was applied, used to skip rebuilding when the same state is set again.
    var beforeState: ActionButtonState = ActionButtonState.None
    // All cases are singleton objects, so the equality check in setActionButtonState compares them
    // directly.
    sealed class ActionButtonState{
        object Take: ActionButtonState()
        object Sit: ActionButtonState()
        object Talk: ActionButtonState()
        object Synthesis: ActionButtonState()
        object Workbench: ActionButtonState()
        object None: ActionButtonState()
    }
    // Children are placed at absolute positions inside a fixed-size group; the Table layout only
    // pins that group to the bottom-right corner with the mobile padding.
    init {
        val panelGroup = Group().apply {
            setSize(panelW, panelH)
            addActor(shootPadGroup)
            addActor(runButton)
            addActor(boltButton)
            addActor(actionButton)
            addActor(reloadButton)
        }

        add(panelGroup).size(panelW, panelH).row()
        setFillParent(true)
        right().bottom().pad(MobileUi.bottomHudPad())
        pack()
    }

    fun setShootButtonIsVisible(isVisible: Boolean) {
        shootPadGroup.isVisible = isVisible
    }

    fun setReloadButtonIsVisible(isVisible: Boolean) {
        reloadButton.isVisible = isVisible
    }

    /** 0 = пусто, 1 = полный заряд (кольцо показывается, пока есть касание на стике). */
    fun setShootChargeProgress(progress01: Float) {
        shootChargeRing.setProgress(progress01)
        shootChargeRing.isVisible = shootJoyPressed
    }

    fun setActionButtonState(action: ActionButtonState) {
        // Repeated calls with the same state are ignored, so the listener is not rebuilt every
        // frame.
        if (beforeState == action) return
        beforeState = action
           // Removes every listener on the button, including the one added at construction, so at
           // most one action callback is attached at a time.
           actionButton.listeners.clear()
        when (action) {
            is ActionButtonState.Take -> with(actionButton) {
                clearChildren()
                isVisible = true
                add(takeImage)
                addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent, x: Float, y: Float) {
                        onTake()
                        super.clicked(event, x, y)
                    }
                })
            }

            is ActionButtonState.Sit -> with(actionButton) {
                clearChildren()
                isVisible = true
                add(sitImage)
                addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent, x: Float, y: Float) {
                        onSit()
                        super.clicked(event, x, y)
                    }
                })
            }

            is ActionButtonState.Talk -> with(actionButton) {
                clearChildren()
                isVisible = true
                add(talkImage)
                addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent, x: Float, y: Float) {
                        onTalk()
                        super.clicked(event, x, y)
                    }
                })
            }

            is ActionButtonState.Synthesis -> with(actionButton) {
                clearChildren()
                isVisible = true
                add(synthesisImage)
                addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent, x: Float, y: Float) {
                        onSynthesis()
                        super.clicked(event, x, y)
                    }
                })
            }

            is ActionButtonState.Workbench -> with(actionButton) {
                clearChildren()
                isVisible = true
                add(workbenchImage)
                addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent, x: Float, y: Float) {
                        onWorkbench()
                        super.clicked(event, x, y)
                    }
                })
            }

            is ActionButtonState.None -> {
                // The listeners are already cleared above, so a hidden button carries no action.
                actionButton.clearChildren()
                actionButton.isVisible = false
            }
        }
    }

    fun setBoltButtonIsVisible(isVisible: Boolean) {
        boltButton.isVisible = isVisible
    }

    fun setRunButtonIsVisible(isVisible: Boolean) {
        runButton.isVisible = isVisible
    }

    /** Кольцо зарядки из повёрнутых сегментов-пикселей. */
    private class ShootChargeRingActor(
        private val sizeShoot: Float
    ) : Actor() {
        /**
         * A 1×1 white texture, created on the first draw and tinted by the batch colour for every
         * segment; the Pixmap is freed once it has been uploaded.
         */
        private val pixelRegion: TextureRegion by lazy {
            val pm = Pixmap(1, 1, Pixmap.Format.RGBA8888)
            pm.setColor(1f, 1f, 1f, 1f)
            pm.fill()
            val tex = Texture(pm)
            pm.dispose()
            TextureRegion(tex)
        }
        var progress01: Float = 0f

        fun setProgress(value: Float) {
            val p = value.coerceIn(0f, 1f)
            // The flash starts only when progress crosses into 1; repeated calls at full progress
            // do not restart it.
            if (lastProgress01 < 1f && p >= 1f) flashPulse = 1f
            lastProgress01 = p
            progress01 = p
        }

        private var lastProgress01 = 0f
        private var flashPulse = 0f

        override fun draw(batch: Batch, parentAlpha: Float) {
            val p = progress01.coerceIn(0f, 1f)
            val cx = sizeShoot * 0.5f
            val cy = sizeShoot * 0.5f
            val radius = sizeShoot * 0.47f
            val ringW = sizeShoot * 0.032f
            val segs = 56
            // Progress is floored to whole segments; for example, p = 0.5 lights 28 of 56 segments
            // and p = 0.99 lights 55.
            val maxSeg = (segs * p).toInt()
            // The batch colour is saved here and restored at the end, so actors drawn later are
            // not tinted.
            val old = batch.color.cpy()

            // Фон: тёмная дуга 100%
            batch.setColor(0f, 0f, 0f, 0.32f)
            for (i in 0 until segs) {
                val a = (i.toFloat() / segs.toFloat()) * (PI.toFloat() * 2f)
                val x = cx + cos(a) * radius
                val y = cy + sin(a) * radius
                // Each dash rotates about its left-middle point at the circle's edge by angle a,
                // so it points outward along the radius.
                batch.draw(pixelRegion, x, y, 0f, ringW * 0.5f, ringW * 1.8f, ringW, 1f, 1f, MathUtils.radiansToDegrees * a)
            }
            // Прогресс — мягкий латунный → при 100% тёплый янтарь
            val ready = p >= 1f
            // Full charge switches the progress segments from the partial tint to the ready tint.
            val c = if (ready) {
                com.badlogic.gdx.graphics.Color(0.94f, 0.75f, 0.28f, 0.98f)
            } else {
                com.badlogic.gdx.graphics.Color(0.78f, 0.82f, 0.62f, 0.95f)
            }
            batch.color = c
            for (i in 0 until maxSeg) {
                // The offset of -π/2 starts the fill directly below the centre, because y points
                // up; the fill then advances counterclockwise.
                val a = (i.toFloat() / segs.toFloat()) * (PI.toFloat() * 2f) - PI.toFloat() / 2f
                val x = cx + cos(a) * radius
                val y = cy + sin(a) * radius
                batch.draw(pixelRegion, x, y, 0f, ringW * 0.5f, ringW * 2.2f, ringW, 1f, 1f, MathUtils.radiansToDegrees * a)
            }
            // Вспышка при 100%
            if (flashPulse > 0f) {
                val aMul = flashPulse.coerceIn(0f, 1f)
                batch.setColor(1f, 0.96f, 0.78f, 0.85f * aMul)
                for (i in 0 until segs) {
                    val a = (i.toFloat() / segs.toFloat()) * (PI.toFloat() * 2f) - PI.toFloat() / 2f
                    val x = cx + cos(a) * radius
                    val y = cy + sin(a) * radius
                    batch.draw(pixelRegion, x, y, 0f, ringW * 0.5f, ringW * 2.6f, ringW * 1.12f, 1f, 1f, MathUtils.radiansToDegrees * a)
                }
                // The flash fades at 7.5 per second, so it lasts about 0.13 s from full; it only
                // fades while the ring is being drawn.
                flashPulse -= Gdx.graphics.deltaTime * 7.5f
                if (flashPulse < 0f) flashPulse = 0f
            }
            batch.color = old
        }
    }
}
