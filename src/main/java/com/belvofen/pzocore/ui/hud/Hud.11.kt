/*
 * Sets up the state of a top-left player HUD panel: shared textures, bar fractions, colors, buff
 * flags and a nickname label. Hud builds two textures from pixmaps: a solid white pixel for
 * filling bars, and a seeded noise strip for the HP fill. PlayerHudLeftTop is an inner class so it
 * can reach those outer textures. It also loads its own buff icons and holds the HP, stamina and
 * XP values, the colors and the layout gaps. All textures are created in field initializers, so
 * each instance must be built on a thread with a live OpenGL context.
 */
package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.belvofen.pzocore.ui.drawers.LevelBadgeDrawer

class Hud {
    private companion object

    /** Белый пиксель 1×1 для заливки полос. */
    private val white1x1Tex: Texture =
        Pixmap(1, 1, Pixmap.Format.RGBA8888).let { pixmap ->
            pixmap.setColor(Color.WHITE)
            pixmap.fill()
            // Texture(pixmap) uploads the pixels to a GPU texture, so the pixmap can be disposed
            // right after without losing the image.
            Texture(pixmap).also { pixmap.dispose() }
        }

    /** Процедурное зерно поверх заполненной части HP. */
    private val hpGrimeTex: Texture =
        Pixmap(64, 8, Pixmap.Format.RGBA8888).let { pixmap ->
            val rnd = kotlin.random.Random(1)
            for (py in 0 until pixmap.height) {
                for (px in 0 until pixmap.width) {
                    // Each of the 64×8 = 512 pixels is white with a random alpha in [0, 1), so the
                    // strip only varies opacity and takes its hue from whatever tint it is drawn
                    // with.
                    pixmap.setColor(1f, 1f, 1f, rnd.nextFloat())
                    pixmap.drawPixel(px, py)
                }
            }
            Texture(pixmap).also { pixmap.dispose() }
        }

    private inner class PlayerHudLeftTop : Actor() {
        /**
         * Fixed at 1, so any size multiplied by it stays at its base value.
         */
        private val hudScale: Float = 1f

        /** Отступ HP-бара от строки ника. */
        private val nameGap = 30f

        private val lineH = 10f

        // Зазор между HP-баром и линией под ним.
        private val lineGap = 5f
        private val xpNickGap = 12f
        private val xpAboveHpGap = 4f
        /** Базовая высота полосы XP у ника. */
        private val xpBarHBase = 11f
        /**
         * Starts at 0, so the XP bar shows no fill until it is set.
         */
        private var xpFill01 = 0f
        /**
         * Placeholder text shown before any XP values arrive.
         */
        private var xpTextStr = "0 / 1"
        private val xpBg = Color(0.07f, 0.07f, 0.065f, 0.82f)
        private val xpFillCol = Color(0.62f, 0.48f, 0.18f, 0.72f)
        private val xpShineCol = Color(0.88f, 0.78f, 0.42f, 0.2f)
        /**
         * One layout instance is kept as a field and reused, instead of making a new one for each
         * text measurement.
         */
        private val xpGlyph = GlyphLayout()

        /**
         * HP and stamina start at 1, the full value, so both bars are drawn full at first.
         */
        private var hp01 = 1f
        private var stamina01 = 1f
        private val bg = Color(0.08f, 0.08f, 0.07f, 0.9f)
        private val red = Color(0.62f, 0.1f, 0.12f, 0.95f)
        private val line = Color(0.82f, 0.72f, 0.48f, 0.9f)
        private val stamina = Color(0.24f, 0.57f, 0.86f, 0.95f)
        /* Иконки баффов под полосами. */
        private val buffHealTex: Texture? = kotlin.runCatching { Texture(Gdx.files.internal("ui/buff_heal.png")).also { it.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) } }.getOrNull()
        private val buffEatUpTex: Texture? = kotlin.runCatching { Texture(Gdx.files.internal("ui/buff_eat_up.png")).also { it.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) } }.getOrNull()
        private val buffStaminaUpTex: Texture? = kotlin.runCatching { Texture(Gdx.files.internal("ui/buff_stamina_up.png")).also { it.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) } }.getOrNull()
        private val buffGolodEasyTex: Texture? = kotlin.runCatching { Texture(Gdx.files.internal("ui/buff_golod_easy.png")).also { it.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) } }.getOrNull()
        private val buffGolodHardTex: Texture? = kotlin.runCatching { Texture(Gdx.files.internal("ui/buff_golod_hard.png")).also { it.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) } }.getOrNull()
        private val buffStaminaLostTex: Texture? = kotlin.runCatching { Texture(Gdx.files.internal("ui/buff_stamina_lost.png")).also { it.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) } }.getOrNull()
        private val buffNoPvpTex: Texture? = kotlin.runCatching { Texture(Gdx.files.internal("ui/buff_no_pvp.png")).also { it.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) } }.getOrNull()
        /**
         * These four icons load from the textures folder, not from ui.
         */
        private val buffRadTex: Texture? = kotlin.runCatching { Texture(Gdx.files.internal("textures/rad_buff.png")).also { it.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) } }.getOrNull()
        private val buffWoundedTex: Texture? = kotlin.runCatching { Texture(Gdx.files.internal("textures/wound_buff.png")).also { it.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) } }.getOrNull()
        private val buffXp2Tex: Texture? = kotlin.runCatching { Texture(Gdx.files.internal("textures/xp_buff.png")).also { it.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) } }.getOrNull()
        private val buffPremiumNickTex: Texture? = kotlin.runCatching { Texture(Gdx.files.internal("textures/premium_ava.png")).also { it.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) } }.getOrNull()
        /**
         * All buff flags start false, so no icon shows until a flag is set.
         */
        private var showHealBuff = false
        private var showFoodBuff = false
        private var showGolodEasy = false
        private var showGolodHard = false
        private var showNoPvp = false
        /** Радиация. */
        private var showRadiationBuff = false
        /** Дебафф ранений. */
        private var showWoundedDebuff = false
        /** Бафф опыта ×2. */
        private var showXp2Buff = false
        /** Значок Premium у ника. */
        private var showPremiumNickIcon = false
        /** Цвет ника локального игрока. */
        private var heroNameColor = Color(0.93f, 0.93f, 0.90f, 1f)
        private val outline = Color(0f, 0f, 0f, 0.9f)

        private val levelBadgeDrawer = LevelBadgeDrawer()

        /**
         * Property initializers run in declaration order. outline and heroNameColor are declared
         * above this line, so they are already set when the style is built. The label starts with
         * empty text.
         */
        private val nameLabel: Label =
            Label(
                "",
                Label.LabelStyle(
                    R.font.font(16, outline, 1),
                    heroNameColor,
                ),
            )
        /**
         * Starts at level 1 until a real value is assigned.
         */
        private var hudLevel: Int = 1
    }
}
