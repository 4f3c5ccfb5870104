package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.JsonReader
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.mapobjects.anomalies.Radiation
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.quests.QuestProgressLines
import com.belvofen.pzocore.utils.Sounds

class Hud(
    private val gameState: GameState
) {
    private var miniMapZoom = 2.2f

    private val miniMapGroup = object : Group() {}
    private lateinit var miniMapFrame: Image
    private lateinit var miniMapImage: Image
    private lateinit var miniMapFog: Image
    private lateinit var miniHeroIcon: Image

    private val miniMapFrameSize = 220f
    private val miniMapInnerSize = 180f

    private var miniMapFullDrawable: TextureRegionDrawable? = null
    private var fogTexture: Texture? = null

    private lateinit var questTrackPanel: Table
    private lateinit var questTrackTitleLabel: Label
    private lateinit var questTrackBodyLabel: Label

    private lateinit var rightDownButtons: RightDownPanel

    // ========= Radiation Detectors =========

    /**
     * Проверка устройств детекции радиации в инвентаре и экипировке.
     * - Детектор аномалий: тикает, если облучение игрока больше 5 и игрок внутри зоны радиации
     * - Радиометр: тикает в пределах 30 пикселей от границы зоны радиации (или внутри неё)
     */
    private fun updateRadiationDetectors(delta: Float) {
        // With no hero or player object, the ticking is stopped so it doesn't keep playing.
        val hero = gameState.hero ?: run {
            Sounds.stopRadiomiter()
            return
        }

        val player = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player ?: run {
            Sounds.stopRadiomiter()
            return
        }
        val playerRadiation = player.radiation

        // Проверить наличие устройств: device_anomaly_detector / device_radiomiter (items и надеты в equip)
        val hasAnomalyDetector = hero.inventory.items.any { it.template.typeItem == "device_anomaly_detector" } ||
                hero.inventory.equip.any { it.template.typeItem == "device_anomaly_detector" }

        val hasRadiomiter = hero.inventory.items.any { it.template.typeItem == "device_radiomiter" } ||
                hero.inventory.equip.any { it.template.typeItem == "device_radiomiter" }

        // Детектор аномалий (device_anomaly_detector): тикает ТОЛЬКО если игрок ВНУТРИ какой-либо зоны Radiation
        // и его облучение больше 5.
        if (hasAnomalyDetector && playerRadiation > 5.0f) {
            val anyRadiationZoneHit = gameState.remoteControllers.values.any { obj ->
                val zone = obj as? Radiation ?: return@any false
                val dx = player.x - zone.x
                val dy = player.y - zone.y
                val dist = Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
                dist <= zone.radius
            }
            if (anyRadiationZoneHit) {
                Sounds.playRadiomiter(0.15f)
                return
            }
        }

        // Радиометр: тикает, если игрок в пределах 30 пикселей от границы зоны Radiation (или внутри неё)
        if (hasRadiomiter) {
            val zones = gameState.remoteControllers.values
            for (obj in zones) {
                val zone = obj as? Radiation ?: continue
                val dx = player.x - zone.x
                val dy = player.y - zone.y
                val dist = Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
                // This is negative inside the zone, so being inside also passes the 30-pixel test.
                // Example: a distance of 120 from a zone of radius 100 gives 20, which ticks.
                val distToEdge = dist - zone.radius

                // В пределах 30 пикселей от границы (или внутри зоны)
                if (distToEdge <= 30f) {
                    Sounds.playRadiomiter(0.22f)
                    return
                }
            }
        }

        // Если ни один детектор не активен, остановить тиканье
        Sounds.stopRadiomiter()
    }

    private fun setupMiniMapHud() {
        miniMapGroup.clearChildren()

        val outer = miniMapFrameSize
        val inner = miniMapInnerSize
        // The pad is (220 - 180) / 2 = 20 on each side.
        val pad = (outer - inner) / 2f

        miniMapGroup.setSize(outer, outer)
        // The top-left corner sits 20 px in from the left and the top of a 720-high stage: 720 -
        // 240 = 480.
        miniMapGroup.setPosition(20f, 720f - (outer + 20f))

        miniMapImage.setSize(inner, inner)
        miniMapImage.setPosition(pad, pad)
        miniMapImage.setOrigin(Align.center)
        miniMapImage.setScale(1.8f)
        miniMapImage.color = Color(0.7f, 0.76f, 0.7f, 0.72f)

        miniMapFog.setSize(inner, inner)
        miniMapFog.setPosition(pad, pad)
        miniMapFog.color = Color(1f, 1f, 1f, 0.85f)

        // The fog texture is built only once and is reused on every later setup.
        if (fogTexture == null) {
            fogTexture = buildStalkerFogLayer(inner.toInt())
            fogTexture!!.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        }
        miniMapFog.drawable = TextureRegionDrawable(TextureRegion(fogTexture!!))

        miniMapFrame.setSize(outer, outer)
        miniMapFrame.setPosition(0f, 0f)

        miniHeroIcon.setPosition(
            pad + inner / 2f - miniHeroIcon.width / 2f,
            pad + inner / 2f - miniHeroIcon.height / 2f
        )

        // Add order is draw order. The map is drawn first, then the fog over it, then the hero
        // icon, and the frame last, on top.
        miniMapGroup.addActor(miniMapImage)
        miniMapGroup.addActor(miniMapFog)
        miniMapGroup.addActor(miniHeroIcon)
        miniMapGroup.addActor(miniMapFrame)
    }

    private fun updateMiniMapHud() {
        val full = gameState.minimapRegionRaw ?: run { setMiniMapVisible(false); return }
        val tex = full.texture ?: run { setMiniMapVisible(false); return }
        val hero = gameState.hero ?: run { setMiniMapVisible(false); return }
        val player = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player ?: run {
            setMiniMapVisible(false); return
        }

        // The drawable is rebuilt when it was never made or the image's drawable was swapped out.
        if (miniMapFullDrawable == null || miniMapImage.drawable != miniMapFullDrawable) {
            val tr = TextureRegion(tex, full.regionX, full.regionY, full.regionWidth, full.regionHeight)
            miniMapFullDrawable = TextureRegionDrawable(tr)
            miniMapImage.drawable = miniMapFullDrawable
        }

        miniMapImage.isVisible = true
        miniMapFog.isVisible = true
        miniHeroIcon.isVisible = true

        // The downscale is held at 1 or more so the division below can't divide by zero.
        val down = gameState.minimapDownscale.coerceAtLeast(1)
        val ox = gameState.minimapOriginWorldX
        val oy = gameState.minimapOriginWorldY

        // Example: player.x - ox = 400 with down 4 gives pxMini 100. With a regionW of 200, nx is
        // 0.5.
        val pxMini = (player.x - ox) / down
        val pyMini = (player.y - oy) / down

        // The region size is held at 1 or more so the normalisation can't divide by zero.
        val regionW = full.regionWidth.toFloat().coerceAtLeast(1f)
        val regionH = full.regionHeight.toFloat().coerceAtLeast(1f)

        // Позиция героя на миникарте в нормированных координатах [0, 1]
        val nx = MathUtils.clamp(pxMini / regionW, 0f, 1f)
        // Y is flipped. When pyMini is 0 the icon sits at the top of the inner area, and when it
        // equals regionH the icon sits at the bottom.
        val ny = MathUtils.clamp(1f - (pyMini / regionH), 0f, 1f)

        val pad = (miniMapFrameSize - miniMapInnerSize) / 2f

        val iconW = miniHeroIcon.width
        val iconH = miniHeroIcon.height

        // Example: pad 20 and nx 0.5 give 20 + 90 - iconW/2 = 110 - iconW/2.
        val heroX = pad + nx * miniMapInnerSize - iconW / 2f
        val heroY = pad + ny * miniMapInnerSize - iconH / 2f

        miniHeroIcon.setPosition(heroX, heroY)
    }

    private fun setMiniMapVisible(v: Boolean) {
        miniMapImage.isVisible = v
        miniMapFog.isVisible = v
        miniHeroIcon.isVisible = v
    }

    /**
     * Zoom stays within 1.2 to 8. Example: 2.2 * 1.15 = 2.53.
     */
    private fun miniMapZoomIn() { miniMapZoom = (miniMapZoom * 1.15f).coerceAtMost(8f) }
    private fun miniMapZoomOut() { miniMapZoom = (miniMapZoom * 0.85f).coerceAtLeast(1.2f) }

    private fun isShootButtonActuallyPressed(): Boolean =
        rightDownButtons.shootPadGroup.isVisible && rightDownButtons.shootJoyPressed

    private fun refreshQuestTrackPanel() {
        val qid = gameState.hudTrackedQuestId
        val hero = gameState.hero
        if (qid <= 0 || hero == null || !hero.quests.contains(qid)) {
            questTrackPanel.isVisible = false
            // The tracked id is cleared only when the hero exists but no longer has the quest.
            // When there is no hero, the id is kept.
            if (qid > 0 && hero != null && !hero.quests.contains(qid)) gameState.hudTrackedQuestId = -1
            return
        }
        // Quest 500 takes its title from the bar bounty and uses a fixed title if that is blank.
        val title = if (qid == 500) {
            QuestProgressLines.barBountyTitle(hero).ifBlank { "Помощь бару" }
        } else {
            // A missing or unparsable quest file falls back to the quest number.
            try {
                val f = Gdx.files.internal("quests/quest$qid.json")
                if (f.exists()) JsonReader().parse(f).getString("title", "Задание") else "Задание #$qid"
            } catch (_: Exception) {
                "Задание #$qid"
            }
        }
        questTrackTitleLabel.setText(title)
        val lines = QuestProgressLines.buildQuestProgressLines(qid, hero)
        val body = when {
            lines.isEmpty() -> "Откройте ПДА → Задания для целей."
            else -> lines.joinToString("\n") { it }
        }
        questTrackBodyLabel.setText(body)
        questTrackPanel.pack()
        questTrackPanel.isVisible = true
    }
}
