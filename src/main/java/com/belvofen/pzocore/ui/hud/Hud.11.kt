package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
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
            // The pixel data is uploaded to the texture, so the pixmap can be disposed right away.
            Texture(pixmap).also { pixmap.dispose() }
        }

    /** Процедурное зерно поверх заполненной части HP. */
    private val hpGrimeTex: Texture =
        Pixmap(64, 8, Pixmap.Format.RGBA8888).let { pixmap ->
            val rnd = kotlin.random.Random(1)
            for (py in 0 until pixmap.height) {
                for (px in 0 until pixmap.width) {
                    pixmap.setColor(1f, 1f, 1f, rnd.nextFloat())
                    pixmap.drawPixel(px, py)
                }
            }
            Texture(pixmap).also { pixmap.dispose() }
        }

    private inner class PlayerHudLeftTop : Actor() {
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
        private var xpFill01 = 0f
        private var xpTextStr = "0 / 1"
        private val xpBg = Color(0.07f, 0.07f, 0.065f, 0.82f)
        private val xpFillCol = Color(0.62f, 0.48f, 0.18f, 0.72f)
        private val xpShineCol = Color(0.88f, 0.78f, 0.42f, 0.2f)
        private val xpGlyph = GlyphLayout()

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
        private val buffRadTex: Texture? = kotlin.runCatching { Texture(Gdx.files.internal("textures/rad_buff.png")).also { it.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) } }.getOrNull()
        private val buffWoundedTex: Texture? = kotlin.runCatching { Texture(Gdx.files.internal("textures/wound_buff.png")).also { it.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) } }.getOrNull()
        private val buffXp2Tex: Texture? = kotlin.runCatching { Texture(Gdx.files.internal("textures/xp_buff.png")).also { it.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) } }.getOrNull()
        private val buffPremiumNickTex: Texture? = kotlin.runCatching { Texture(Gdx.files.internal("textures/premium_ava.png")).also { it.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear) } }.getOrNull()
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

        private val nameLabel: Label =
            Label(
                "",
                Label.LabelStyle(
                    R.font.font(16, outline, 1),
                    heroNameColor,
                ),
            )
        private var hudLevel: Int = 1

        override fun draw(
            batch: Batch,
            parentAlpha: Float,
        ) {
            val x0 = x
            val yTop = y
            val nameX = x0
            val nameY = yTop
            val o = 1f

            // Packing sizes the label to its text, so the height and width read below belong to
            // the current nick.
            nameLabel.pack()
            val r = 15f * hudScale
            val levelW = LevelBadgeDrawer.horizontalSpace(r)
            val badgeSize = r * 2f
            val nickRowCenterY = nameY + nameLabel.height * 0.5f
            val badgeCx = nameX + r
            val digitFill = Color(0.82f, 0.72f, 0.48f, 1f)
            // The batch is cast to SpriteBatch here and below, so any other Batch type throws
            // ClassCastException.
            levelBadgeDrawer.drawHudBadge(
                batch as SpriteBatch,
                hudLevel,
                badgeCx,
                nickRowCenterY,
                badgeSize,
                digitFill,
                outline,
            )

            // Обводка ника: четыре копии цветом outline со сдвигом на o.
            nameLabel.setColor(outline)
            nameLabel.setPosition(nameX + levelW - o, nameY)
            nameLabel.draw(batch, parentAlpha)
            nameLabel.setPosition(nameX + levelW + o, nameY)
            nameLabel.draw(batch, parentAlpha)
            nameLabel.setPosition(nameX + levelW, nameY - o)
            nameLabel.draw(batch, parentAlpha)
            nameLabel.setPosition(nameX + levelW, nameY + o)
            nameLabel.draw(batch, parentAlpha)
            nameLabel.setColor(heroNameColor)
            // Сам ник рисуется дважды со сдвигом 0.6px вправо для жирности.
            nameLabel.setPosition(nameX + levelW, nameY)
            nameLabel.draw(batch, parentAlpha)
            nameLabel.setPosition(nameX + levelW + 0.6f, nameY)
            nameLabel.draw(batch, parentAlpha)
            // Premium-иконка, если нарисована, занимает `12*scale` после ника + 3 пикселя отступа.
            nameLabel.setPosition(nameX + levelW, nameY)
            nameLabel.setColor(heroNameColor)
            val nameW = nameLabel.width
            if (showPremiumNickIcon && buffPremiumNickTex != null) {
                val nickH = 12f * hudScale
                val iconX = nameX + levelW + nameW + 3f
                val iconY = nickRowCenterY - nickH * 0.5f
                (batch as SpriteBatch).setColor(Color.WHITE)
                batch.draw(buffPremiumNickTex, iconX, iconY, nickH, nickH)
            }

            val barX = x0
            val bw = barW()
            val bh = barH()
            // HP под ником, ниже на nameGap.
            val barY = yTop - (nameGap + bh)

            // XP: полоса от конца ника до правого края HP-бара, по центру строки ника,
            // но не ниже верха HP-бара.
            val hpTop = barY + bh
            // This must use the same condition as the premium icon check above, or the XP bar
            // would overlap the icon or leave a gap.
            val nickEndX =
                nameX + levelW + nameW +
                    if (showPremiumNickIcon && buffPremiumNickTex != null) 3f + 12f * hudScale else 0f
            val xpEnd = barX + bw
            var xpStart = (nickEndX + xpNickGap * hudScale)
            var xpW = xpEnd - xpStart
            val minXpW = 26f * hudScale
            // The start is never moved left of the gap after the nick, so xpW can stay below
            // minXpW or even go negative. Example: nickEndX = 180 and xpEnd = 200 give xpStart =
            // 192 and xpW = 8.
            if (xpW < minXpW) {
                xpStart = (xpEnd - minXpW).coerceAtLeast(nickEndX + xpNickGap * hudScale)
                xpW = xpEnd - xpStart
            }
            // With a long nick the XP bar and its text are skipped entirely. Example: nickEndX =
            // 150 and xpEnd = 200 give xpStart = 162 and xpW = 38, so the bar is drawn.
            if (xpW >= 10f && nickEndX <= xpEnd - 6f) {
                val expBarH = xpBarHBase * hudScale
                var expBarY = nickRowCenterY - expBarH * 0.5f
                val minBottomY = hpTop + xpAboveHpGap * hudScale
                // The bar is centered on the nick row but pushed up so it stays at least
                // xpAboveHpGap above the HP bar.
                if (expBarY < minBottomY) {
                    expBarY = minBottomY
                }
                (batch as SpriteBatch).setColor(xpBg)
                batch.draw(white1x1Tex, xpStart, expBarY, xpW, expBarH)
                // The fill is clamped to the track, so an xpFill01 outside 0..1 cannot overdraw
                // it.
                val xpFillW = (xpW * xpFill01).coerceIn(0f, xpW)
                (batch as SpriteBatch).setColor(xpFillCol)
                batch.draw(white1x1Tex, xpStart, expBarY, xpFillW, expBarH)
                (batch as SpriteBatch).setColor(xpShineCol)
                batch.draw(white1x1Tex, xpStart, expBarY + expBarH - 1.5f, xpW, 1.5f)
                (batch as SpriteBatch).setColor(Color.WHITE)

                // This font is shared with nameLabel, so its scale and color are saved here and
                // restored after drawing.
                val font = nameLabel.style.font
                val osx = font.data.scaleX
                val osy = font.data.scaleY
                var sc = 0.54f * hudScale
                font.data.setScale(sc, sc)
                xpGlyph.setText(font, xpTextStr)
                // The scale shrinks in steps of 0.035 until the text fits with 5px to spare or the
                // scale is no longer above 0.24. From 0.54 the smallest reachable scale is about
                // 0.225, and at that scale the text may still overflow.
                while (xpGlyph.width > xpW - 5f && sc > 0.24f * hudScale) {
                    sc -= 0.035f * hudScale
                    font.data.setScale(sc, sc)
                    xpGlyph.setText(font, xpTextStr)
                }
                val tx = xpStart + (xpW - xpGlyph.width) * 0.5f
                // Example: with an 11px bar the text is drawn at about 7.5px above the bar bottom.
                val baseline = expBarY + expBarH * 0.68f
                font.setColor(Color(0.78f, 0.78f, 0.76f, 1f))
                font.draw(batch, xpGlyph, tx, baseline)
                // Restoring the scale keeps the nick at its normal size on the next frame.
                font.data.setScale(osx, osy)
                font.setColor(Color.WHITE)
            }

            (batch as SpriteBatch).setColor(bg)
            batch.draw(white1x1Tex, barX, barY, bw, bh)
            val fillW = bw * hp01
            (batch as SpriteBatch).setColor(red)
            batch.draw(white1x1Tex, barX, barY, fillW, bh)
            // Грязь на заполненной части HP.
            (batch as SpriteBatch).setColor(Color(0.08f, 0.02f, 0.02f, 0.65f * parentAlpha))
            // The 64×8 grain texture is stretched to the filled width and tinted almost black. Its
            // alpha follows parentAlpha, while the bars themselves do not.
            batch.draw(hpGrimeTex, barX, barY, fillW, bh)

            val lineY = barY - (lineGap + lineH)

            (batch as SpriteBatch).setColor(line)
            batch.draw(white1x1Tex, barX, lineY, bw, lineH)
            (batch as SpriteBatch).setColor(Color.WHITE)
            // Возвращаем лейблу цвет ника.
            nameLabel.setColor(heroNameColor)

            // Вторичная шкала: выносливость под HP-баром.
            val stamH = 4f * hudScale
            val stamGap = 2f * hudScale
            val stamY = barY - (stamGap + stamH)
            (batch as SpriteBatch).setColor(bg)
            batch.draw(white1x1Tex, barX, stamY, bw, stamH)
            val stamW = (bw * stamina01).coerceIn(0f, bw)
            (batch as SpriteBatch).setColor(stamina)
            batch.draw(white1x1Tex, barX, stamY, stamW, stamH)
            (batch as SpriteBatch).setColor(Color(1f, 1f, 1f, 0.25f * parentAlpha))
            // This is a 1px highlight along the top edge of the stamina fill only.
            batch.draw(white1x1Tex, barX, stamY + stamH - 1f, stamW, 1f)

            // Buff icons — под stamina-шкалой, выровнены по левому краю баров с тем же padding, что между иконками.
            val iconSize = 18f * hudScale
            val iconGap = 5f * hudScale
            val buffsY = stamY - (5f * hudScale) - iconSize
            // bx advances only when an icon is actually drawn, so the visible icons pack left with
            // no gaps.
            var bx = barX

            fun drawBuff(tex: Texture?) {
                if (tex != null) {
                    (batch as SpriteBatch).setColor(Color.WHITE)
                    batch.draw(tex, bx, buffsY, iconSize, iconSize)
                    bx += iconSize + iconGap
                }
            }
            if (showHealBuff) drawBuff(buffHealTex)
            // The food buff shows two icons, and so does severe hunger below.
            if (showFoodBuff) {
                drawBuff(buffEatUpTex)
                drawBuff(buffStaminaUpTex)
            }
            if (showGolodEasy) drawBuff(buffGolodEasyTex)
            if (showGolodHard) {
                drawBuff(buffGolodHardTex)
                drawBuff(buffStaminaLostTex)
            }
            if (showNoPvp) drawBuff(buffNoPvpTex)
            if (showRadiationBuff) drawBuff(buffRadTex)
            if (showWoundedDebuff) drawBuff(buffWoundedTex)
            if (showXp2Buff) drawBuff(buffXp2Tex)
            (batch as SpriteBatch).setColor(Color.WHITE)
        }
    }

    private data class SceneRect(val x: Float, val y: Float, val w: Float, val h: Float)
    private data class SlotRect(val x0: Float, val y0: Float, val x1: Float, val y1: Float)
}
