package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.utils.Align
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.ui.drawers.LevelBadgeDrawer
import com.belvofen.pzocore.utils.NicknameColors
import com.belvofen.pzocore.utils.PlayerLevel
import kotlin.math.cos
import kotlin.math.sin

class Hud {

    // Кольцо обратного отсчёта: серый фон, цветная дуга оставшегося времени и свечение
    private class DeathCountdownRingActor(private val sizePx: Float) : Actor() {
        // Белый пиксель 1x1, из которого рисуются сегменты кольца
        private val pixelRegion: TextureRegion by lazy {
            val pixmap = Pixmap(1, 1, Pixmap.Format.RGBA8888)
            pixmap.setColor(Color.WHITE)
            pixmap.fill()
            val tex = Texture(pixmap)
            pixmap.dispose()
            TextureRegion(tex)
        }

        var progress01 = 1f
        private var pulseT = 0f

        /**
         * This is per-channel linear blend: t = 0 gives a, and t = 1 gives b.
         */
        private fun mix(a: Color, b: Color, t: Float): Color =
            Color(a.r + (b.r - a.r) * t, a.g + (b.g - a.g) * t, a.b + (b.b - a.b) * t, a.a + (b.a - a.a) * t)

        override fun draw(batch: Batch, parentAlpha: Float) {
            val p = progress01.coerceIn(0f, 1f)
            val cx = x + width * 0.5f
            val cy = y + height * 0.5f
            // The floors keep the ring visible when sizePx is small.
            val radius = (sizePx * 0.45f).coerceAtLeast(8f)
            val ringW = (sizePx * 0.09f).coerceAtLeast(3f)
            val segs = 64
            // A copy is kept because setColor changes the batch colour. It is restored at the end
            // so later drawing is not tinted.
            val old = batch.color.cpy()
            // The phase advances only on frames when this actor is drawn. sin(t·7.2) repeats about
            // every 0.87 s.
            pulseT += Gdx.graphics.deltaTime
            val pulse = sin(pulseT * 7.2f) * 0.5f + 0.5f

            // Фон кольца
            batch.setColor(0.22f, 0.2f, 0.18f, 0.95f * parentAlpha)
            for (i in 0 until segs) {
                val a = i.toFloat() / segs * 6.2831855f
                val x = cx + cos(a) * radius
                val y = cy + sin(a) * radius
                // The region is drawn rotated about its left edge at mid-height. Each 2·ringW by
                // ringW quad therefore points outward from the circle, and 57.29578 converts the
                // radian angle to degrees.
                batch.draw(pixelRegion, x, y, 0f, ringW * 0.5f, ringW * 2f, ringW, 1f, 1f, a * 57.29578f)
            }

            // Оставшееся время: от зелёного через жёлтый к красному, начиная сверху
            val remaining = (segs * p).toInt().coerceIn(0, segs)
            val cRed = Color(0.98f, 0.35f, 0.33f, 1f)
            val cYellow = Color(0.98f, 0.86f, 0.4f, 1f)
            val cGreen = Color(0.42f, 0.92f, 0.5f, 1f)
            // The colour is two-stage. p = 0.75 is halfway from yellow to green, and p = 0.25 is
            // halfway from red to yellow.
            val ringColor = if (p >= 0.5f) {
                mix(cYellow, cGreen, ((p - 0.5f) / 0.5f).coerceIn(0f, 1f))
            } else {
                mix(cRed, cYellow, (p / 0.5f).coerceIn(0f, 1f))
            }
            // The pulse stays in 0..1, so at 20% or less the arc alpha oscillates between 0.78 and
            // 1.
            val lowTimeAlert = if (p <= 0.2f) 0.78f + pulse * 0.22f else 1f
            batch.setColor(ringColor.r, ringColor.g, ringColor.b, 1f * parentAlpha * lowTimeAlert)
            for (i in 0 until remaining) {
                // A quarter-turn offset sets where the arc begins. It grows counter-clockwise as i
                // increases, so it shrinks back toward that start as p falls.
                val a = i.toFloat() / segs * 6.2831855f - 1.5707964f
                val x = cx + cos(a) * radius
                val y = cy + sin(a) * radius
                batch.draw(pixelRegion, x, y, 0f, ringW * 0.5f, ringW * 2.25f, ringW, 1f, 1f, a * 57.29578f)
            }

            // Внешнее свечение, усиливается к концу отсчёта
            val glowA = ((1f - p) * 0.28f + (if (p <= 0.2f) pulse * 0.18f else 0f)).coerceIn(0f, 0.4f)
            batch.setColor(ringColor.r, ringColor.g, ringColor.b, glowA * parentAlpha)
            for (i in 0 until segs) {
                val a = i.toFloat() / segs * 6.2831855f - 1.5707964f
                val x = cx + cos(a) * (radius + ringW * 0.8f)
                val y = cy + sin(a) * (radius + ringW * 0.8f)
                batch.draw(pixelRegion, x, y, 0f, ringW * 0.5f, ringW * 2.8f, ringW * 1.15f, 1f, 1f, a * 57.29578f)
            }
            batch.color = old
        }
    }

    data class JoystickState(
        var rad: Float?,
        var sx: Float = 0f,
        var sy: Float = 0f
    )

        private inner class PlayerHudLeftTop : Actor() {
        private val hudScale = 0.9f
        private val marginX = 14f
        private val marginY = 42f

        private val nameGap = 18f
        private val lineH = 3f
        private val lineGap = 2f

        // Полоса опыта: тёмный фон + зелёная заливка
        private val xpNickGap = 8f
        private val xpAboveHpGap = 11f
        private val xpBarHBase = 16f
        private var xpFill01 = 0f
        private var xpTextStr = ""
        private val xpBg = Color(0.12f, 0.12f, 0.12f, 1f)
        private val xpFillCol = Color(0.45f, 0.55f, 0.35f, 1f)
        private val xpShineCol = Color(0.55f, 0.62f, 0.42f, 0.22f)
        private val xpGlyph = GlyphLayout()

        private var hp01 = 1f
        private var hpTarget01 = 1f
        private var hpInit = false

        private  var stamina01 = 1f
        private  var staminaTarget01 = 1f
        private  var staminaInit = false

        private  var heroName: String = "StalkerName"

        private  val bg = Color(0.02f, 0.02f, 0.02f, 0.80f)
        private  val red = Color(0.78f, 0.06f, 0.06f, 1.00f)
        private  val line = Color(0.72f, 0.72f, 0.72f, 1.00f)
        private  val stamina = Color(0.78f, 0.88f, 0.98f, 0.95f)

        private val buffHealTex: Texture? = optTex("buffs/buffheal.png")
        private val buffEatUpTex: Texture? = optTex("buffs/buffeatup.png")
        private val buffStaminaUpTex: Texture? = optTex("buffs/buffstaminaup.png")
        private val buffGolodEasyTex: Texture? = optTex("buffs/buffgolodeasy.png")
        private val buffGolodHardTex: Texture? = optTex("buffs/buffgolodhard.png")
        private val buffStaminaLostTex: Texture? =
            optTex("buffs/buffstaminalost.png") ?: optTex("buffs/effstaminalost.png")

        private val buffNoPvpTex: Texture? = optTex("buffs/effnopvp.png")

        private val buffRadTex: Texture? = optTex("buffs/effrad.png")

        private val buffWoundedTex: Texture? = optTex("buffs/effwounded.png")

        private val buffXp2Tex: Texture? =
            optTex("buffs/effxp2.png") ?: optTex("buffs/buffxp2.png")

        private val buffPremiumNickTex: Texture? =
            optTex("buffs/buffpremiumnick.png") ?: optTex("buffs/buffpremium.png")

        private var showHealBuff = false

        private var showFoodBuff = false
        private var showGolodEasy = false
        private var showGolodHard = false

        private var showNoPvp = false
        private var showRadiationBuff = false
        private var showWoundedDebuff = false
        private var showXp2Buff = false
        private var showPremiumNickIcon = false
        private val defaultNameColor = Color(0.92f, 0.92f, 0.92f, 1f)
        private var heroNameColor: Color = Color(0.92f, 0.92f, 0.92f, 1f)
        private val outline = Color(0f, 0f, 0f, 1f)

        private val nameLabel = Label("", skin).apply {
            color = defaultNameColor
            setAlignment(Align.left)
            setFontScale(0.85f)
        }

        private val levelBadgeDrawer = LevelBadgeDrawer(skin)
        private var hudLevel: Int = 1

        /**
         * Returns null when the file is absent or loading throws, so callers can chain a fallback
         * path with ?:.
         */
        private fun optTex(path: String): Texture? =
            try {
                if (Gdx.files.internal(path).exists()) Texture(path) else null
            } catch (e: Exception) {
                null
            }

        private fun barW() = 340f * hudScale
        private fun barH() = 18f * hudScale

        fun relayout() {
            val top = 720f
            // Puts the widget's origin 42 units below y = 720.
            setPosition(marginX, top - marginY)
            setSize(barW(), 64f)
        }

        fun updateFromGame(delta: Float) {
            // If there is no hero, or its object is not a Player, all fields keep their previous
            // values.
            val hero = gameState.hero ?: return
            val player = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player ?: return

            heroName = player.name
            hudLevel = hero.level.coerceIn(1, 100)
            nameLabel.setText(heroName)
            heroNameColor = NicknameColors.color(heroName)
            showPremiumNickIcon = hero.premiumActive

            // A non-positive maxLife is treated as 1 to avoid division by zero.
            hpTarget01 = (player.life.life / (player.life.maxLife.takeIf { it > 0f } ?: 1f)).coerceIn(0f, 1f)
            val stMax = player.staminaMax.coerceAtLeast(1)
            staminaTarget01 = (player.stamina.toFloat() / stMax).coerceIn(0f, 1f)

            // Smoothing factor: delta 0.016 gives 0.16 per update. At delta 0.1 or more the bar
            // jumps straight to the target.
            val a = (delta * 10f).coerceIn(0f, 1f)

            // The first update snaps to the target, so the bar does not animate in from full.
            if (!hpInit) {
                hp01 = hpTarget01
                hpInit = true
            } else {
                hp01 = MathUtils.lerp(hp01, hpTarget01, a)
            }

            if (!staminaInit) {
                stamina01 = staminaTarget01
                staminaInit = true
            } else {
                stamina01 = MathUtils.lerp(stamina01, staminaTarget01, a)
            }

            showHealBuff = player.hasHealBuff
            showFoodBuff = player.hasSatietyBuff && player.golod > 0f
            // At golod 80 or above, both this flag and showGolodHard are true.
            showGolodEasy = player.golod >= 50f
            showGolodHard = player.golod >= 80f
            showNoPvp = isClientSafeZone(
                gameState.currentMapId,
                player.x,
                player.y,
            )
            showRadiationBuff = player.radiation > 0f
            showWoundedDebuff = player.hasWoundedDebuff
            showXp2Buff =(gameState.squadMemberIds.size >= 2) || hero.premiumActive

            val mapScale = 0.85f
            nameLabel.setFontScale(mapScale)

            val totalExp =
                hero.combatExp + hero.survivalExp + hero.supportExp
            val lvXp = hero.level.coerceIn(1, 100)
            // At level 100 the bar is full and no next-level remainder is computed.
            xpFill01 = if (lvXp >= 100) {
                1f
            } else {
                PlayerLevel.levelProgress01(hero.combatExp, hero.survivalExp, hero.supportExp, lvXp)
            }
            xpTextStr = if (lvXp >= 100) {
                "Макс. ур."
            } else {
                val rem = PlayerLevel.expRemainingToNext(totalExp, lvXp)
                val nextLv = (lvXp + 1).coerceAtMost(100)
                "${formatThousands(rem)} до $nextLv ур."
            }
        }

        /**
         * Non-negative example: 1234567 becomes "1 234 567". Digits are appended from the end with
         * a space every three, then the result is reversed.
         */
        private fun formatThousands(n: Int): String {
            val s = n.toString()
            if (s.length <= 3) return s
            return buildString {
                var count = 0
                for (idx in s.indices.reversed()) {
                    if (count > 0 && count % 3 == 0) append(' ')
                    append(s[idx])
                    count++
                }
            }.reversed()
        }

    }
}
