package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.belvofen.pzocore.entities.Hero
import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzocore.ui.Chat
import com.belvofen.pzocore.utils.Sounds
import com.belvofen.pzoprotocol.rewards.BlessingPickResponseBin
import kotlin.jvm.internal.Ref
import kotlin.math.atan2
import kotlin.math.min
import kotlin.math.sqrt

// This file shows part 9 of 11 of the Hud class: joystick and fast-use input, the fast-use bar,
// message and chat history handling, fog texture generation, and helpers for targeting and aiming.
// Members used here but declared in other parts:
//   val inventory: InventoryDialog
//   private fun isHeroDeadClient(): Boolean
//   private fun renderBlessingCardReveal(card: TextButton, rewardCode: Int)
//   private fun stopAllHeroInput()
//   private fun isChatBlockingKeyboard(): Boolean
//   class JoystickState
//   private class SceneRect
//   private class SlotRect
class Hud(private val gameState: GameState) {
    private companion object {
        private const val SLOT_PAD_PX_Y = 2f
        private const val MZA_PAD_PX_Y  = 1f

        /**
         * Evaluates to 1280 px; a target further than this from the aim line is never auto-aimed,
         * whatever its angle.
         */
        private const val AUTO_AIM_MAX_LATERAL_PX = 160f * 2.0f * 2.0f * 2.0f
        private const val AUTO_AIM_MAX_ANGLE_RAD = 0.92f

        // Integer hash used as per-pixel noise for the fog texture
        private fun hash(x: Int, y: Int): Int {
            // Int multiplication wraps on overflow, which is part of the mixing; only the low 10
            // bits are used by the fog.
            var n = x * 374761393 + y * 668265263
            n = (n xor (n shr 13)) * 1274126177
            return n xor (n shr 16)
        }
        private fun clamp01(v: Float) = if (v < 0f) 0f else if (v > 1f) 1f else v
        private fun argb(a: Int, r: Int, g: Int, b: Int): Int =
            (a shl 24) or (r shl 16) or (g shl 8) or b

        /**
         * Half-open on both axes, so a point on the right or top edge counts as outside.
         */
        private fun inside(px: Float, py: Float, rx: Float, ry: Float, rw: Float, rh: Float): Boolean =
            px >= rx && px < rx + rw && py >= ry && py < ry + rh

        // Wraps an angle into [-PI, PI]
        private fun normalizeAngle(value: Float): Float {
            // Result lies in [-PI, PI]. An input of 7.0 becomes 7.0 - 2PI, about 0.717.
            var angle = value
            while (angle > 3.1415927f) angle -= 6.2831855f
            while (angle < -3.1415927f) angle += 6.2831855f
            return angle
        }

        /**
         * Interpolates along the shorter arc: from 3.0 to -3.0 the wrapped difference is about
         * +0.283, so the angle crosses PI instead of sweeping back through zero.
         */
        private fun lerpAngle(from: Float, to: Float, t: Float): Float =
            from + normalizeAngle(to - from) * t
    }

    data class ChatHistoryMessage(
        val name: String,
        val text: String,
        val timeMs: Long
    )


    private var touchpad: Touchpad? = null

    private lateinit var priv: Image
    private lateinit var privskill: Image
    private lateinit var privibros: Image
    private lateinit var skin: Skin

    private lateinit var chat: Chat
    private lateinit var chatHistory: ArrayList<ChatHistoryMessage>

    private lateinit var fastUseGroup: Group
    private lateinit var mzaIcon: Image
    private lateinit var fastSlotsBg: Image

    private lateinit var shortMessage: ShortMessage
    private lateinit var lastState: JoystickState

    private var reloadStateEnterMs: Long = 0L
    private var netSendAcc: Float = 0f
    private var idleSendAcc: Float = 0f

    private var lastLocalEchoText: String? = null
    private var lastLocalEchoTimeMs: Long = 0

    fun joypadControl(delta: Float) {
        val hero = gameState.hero ?: return

        if (isChatBlockingKeyboard()) {
            stopAllHeroInput()
            return
        }

        // Without a touchpad no input is read and nothing is sent, not even a stop.
        val sx = touchpad?.knobPercentX ?: return
        val sy = touchpad?.knobPercentY ?: return

        if (isHeroDeadClient()) {
            stopAllHeroInput()
            return
        }

        // Можно сильно замедлить/ускорить через эту константу
        val sendHz = 30f
        val sendInterval = 1f / sendHz

        // This accumulates while idle too, so the first move after release is sent on the same
        // frame.
        netSendAcc += delta

        // Exponential smoothing of the knob: at 60 fps delta is about 0.0167, so t is about 0.3
        // per frame. Large deltas clamp to 1 and jump straight to the knob.
        val tSmooth = (delta * 18f).coerceIn(0f, 1f)
        lastState.sx += (sx - lastState.sx) * tSmooth
        lastState.sy += (sy - lastState.sy) * tSmooth

        val dz = 0.35f
        // The dead zone is tested on the smoothed vector, squared: radius 0.35 means len2 <
        // 0.1225.
        val len2 = lastState.sx * lastState.sx + lastState.sy * lastState.sy

        if (len2 < dz * dz) {
            val pl = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player
            // A Reloading state held for at least 6 s no longer blocks the stay logic below.
            // Before that, releasing the stick sends nothing while reloading.
            val reloadStuckJoy = (pl?.currentState is Player.State.Reloading) &&
                reloadStateEnterMs != 0L &&
                (System.currentTimeMillis() - reloadStateEnterMs) >= 6000L
            if ((pl?.currentState is Player.State.Reloading) && !reloadStuckJoy) {
                lastState.rad = null
                idleSendAcc = 0f
                return
            }
            if (pl?.currentState is Player.State.Sitting) {
                lastState.rad = null
                idleSendAcc = 0f
                return
            }

            idleSendAcc += delta

            // Stay is sent once on release, then repeated every 0.5 s while the stick stays
            // centred.
            if (lastState.rad != null) {
                lastState.rad = null
                idleSendAcc = 0f
                hero.stay()
            } else if (idleSendAcc >= 0.5f) {
                // периодический fallback stay
                idleSendAcc = 0f
                hero.stay()
            }
            return
        }

        idleSendAcc = 0f

        val rad = atan2(lastState.sy.toDouble(), lastState.sx.toDouble()).toFloat()
        lastState.rad = rad

        // Throttles move input to at most 30 per second. Resetting to zero rather than subtracting
        // drops the leftover time, so the real rate can fall below 30.
        if (netSendAcc >= sendInterval) {
            netSendAcc = 0f
            hero.sendMoveInput(rad)
        }
    }

    fun setUpFastUseBlock() {
        val hero = gameState.hero ?: return
        // Rebuilds from scratch, so every slot image, counter label and the shared background and
        // icon are re-added each call.
        fastUseGroup.clearChildren()
        fastSlotsBg.setSize(fastUseGroup.width, fastUseGroup.height)
        fastSlotsBg.setPosition(0f, 0f)
        fastUseGroup.addActor(fastSlotsBg)

        // Slot bounds in pixels of the 225x63 background image, as x0, y0 (top), x1, y1.
        val slots = arrayOf(
            SlotRect(1f,  15f,  46f,  49f),
            SlotRect(48f, 15f,  90f,  49f),
            SlotRect(92f, 15f, 134f,  49f),
            SlotRect(136f,15f, 178f,  49f)
        )
        val mzaSlot = SlotRect(189f, 20f, 223f, 49f)

        val sx = fastUseGroup.width / 225f
        val sy = fastUseGroup.height / 63f

        val items = hero.inventory.equip
        // Never more than four slots, since only four rects exist.
        val maxSlots = hero.inventory.fastUseSlots.coerceAtMost(4)

        for (i in 0 until maxSlots) {
            if (i >= items.size) break
            val item = items[i]
            val r = rectToScene(sx, sy, slots[i])

            val img = Image(ItemsRepo.getImage(item.template.typeItem).drawable).apply {
                val pad = SLOT_PAD_PX_Y * sx
                val size = (min(r.w, r.h) - pad * 2f).coerceAtLeast(10f)
                setSize(size, size)
                setPosition(
                    r.x + (r.w - size) / 2f,
                    r.y + (r.h - size) / 2f - SLOT_PAD_PX_Y * sy
                )
                addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent?, x: Float, y: Float) {
                        // Rebuilds the bar after use, so counts and emptied slots are refreshed.
                        hero.useItem(item.id)
                        setUpFastUseBlock()
                    }
                })
            }
            fastUseGroup.addActor(img)

            // These device types always show their count, even when it is 1.
            val hasCounter = item.count > 1 ||
                item.template.typeItem == "device_mza" ||
                item.template.typeItem == "device_mza_1" ||
                item.template.typeItem == "device_mza_donat"
            if (hasCounter) {
                val lbl = Label(item.count.toString(), skin).apply {
                    setPosition(r.x + 3f * sx, r.y + 1f * sy)
                    setFontScale(0.75f)
                }
                fastUseGroup.addActor(lbl)
            }
        }

        // МЗА — всегда активен
        run {
            val r = rectToScene(sx, sy, mzaSlot)
            val pad = MZA_PAD_PX_Y * sx
            val size = (min(r.w, r.h) - pad * 2f).coerceAtLeast(10f)

            mzaIcon.setSize(size, size)
            mzaIcon.setPosition(
                r.x + (r.w - size) / 2f,
                r.y + (r.h - size) / 2f - SLOT_PAD_PX_Y * sy
            )
            fastUseGroup.addActor(mzaIcon)
        }
    }
    fun showMessageAboutVibros(isSkill: Boolean) {
        // The skill variant plays no sound.
        privibros.drawable = if (isSkill) privskill.drawable else priv.drawable
        if (!isSkill) {
            Sounds.playRecVibros()
        }
        privibros.isVisible = true
    }

    fun showMessage(text: String) {
        shortMessage.pushMessage(text)
    }

    fun addGlobalMessage(name: String, text: String) {
        val now = System.currentTimeMillis()

        // Suppresses the first incoming copy of this client's own message if it arrives within 1.5
        // s. The marker is cleared after one match, so later repeats are shown.
        val isLocalEchoNow =
            lastLocalEchoText == text && (now - lastLocalEchoTimeMs) < 1500L

        if (isLocalEchoNow) {
            lastLocalEchoText = null
            return
        }

        chat.addMessage(name, text)
        pushChatHistory(name, text)
    }

    private fun pushChatHistory(name: String, text: String) {
        chatHistory.add(
            ChatHistoryMessage(
                name = name,
                text = text,
                timeMs = System.currentTimeMillis()
            )
        )

        // History keeps the 15 newest entries; the oldest are dropped first.
        while (chatHistory.size > 15) {
            chatHistory.removeAt(0)
        }
    }

    fun pushChatHistoryOnly(text: String) {
        val hero = gameState.hero ?: return
        val pl = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player
        // Falls back to a fixed label when the own Player object is not present.
        val myType = pl?.name ?: "Я"

        // Adds to history only; the chat widget and the echo marker are untouched.
        pushChatHistory(
            name = myType,
            text = text
        )
    }

    fun pushLocalChatMessage(text: String) {
        val hero = gameState.hero ?: return
        val pl = gameState.remoteObjectProcessor.getObject(hero.playerId) as? Player
        val myType = pl?.name ?: "Я"

        // Marks the text so the server's echo of it is not shown twice.
        lastLocalEchoText = text
        lastLocalEchoTimeMs = System.currentTimeMillis()

        pushChatHistory(
            name = myType,
            text = text
        )

        chat.addMessage(myType, text)
    }

    private fun buildStalkerFogLayer(size: Int): Texture {
        val pm = Pixmap(size, size, Pixmap.Format.RGBA8888)
        // No blending, so drawPixel stores the computed alpha directly instead of mixing it with
        // the blank pixmap.
        pm.setBlending(Pixmap.Blending.None)

        val cx = size / 2f
        val cy = size / 2f

        // Alpha stays near 0.06 out to 0.46 of the size, then rises to 0.78 at 0.68 of the size
        // (rBase + feather).
        val rBase   = size * 0.46f
        val feather = size * 0.22f

        val scanStep = 3

        for (y in 0 until size) {
            for (x in 0 until size) {
                val dx = x - cx
                val dy = y - cy
                val d = sqrt(dx * dx + dy * dy)

                val n = hash(x, y)
                // Takes the low 10 bits as noise in [0, 1]; below it this shifts alpha by at most
                // ±0.05.
                val nf = (n and 1023) / 1023f

                // Opacity grows from the centre towards the edge
                val t = clamp01((d - rBase) / feather)
                var a = 0.06f + 0.71999997f * t

                // Every third row is slightly darker, giving scan lines.
                if (y % scanStep == 0) a += 0.05f

                a += (nf - 0.5f) * 0.10f
                a = clamp01(a)

                val rr = 14
                val gg = 22
                val bb = 14

                val ai = (a * 255).toInt()
                pm.drawPixel(x, y, argb(ai, rr, gg, bb))
            }
        }

        val tex = Texture(pm)
        // The texture has its own copy of the pixel data, so the pixmap can be released; the
        // caller owns the returned texture.
        pm.dispose()
        return tex
    }

    private fun tryUseFastSlot(index: Int) {
        val hero = gameState.hero ?: return
        val items = hero.inventory.equip
        if (index < items.size) {
            val item = items[index]
            hero.useItem(item.id)
            setUpFastUseBlock()
        }
    }

    private fun revealBlessingCard(card: TextButton, rewards: List<Int>, i: Int, resp: BlessingPickResponseBin) {
        // A missing reward for this index is rendered as code 0.
        renderBlessingCardReveal(card, rewards.getOrNull(i) ?: 0)
        card.color = if (i == resp.chosenSlot) Color(0.38f, 0.5f, 0.3f, 1f)
        else Color(0.24f, 0.24f, 0.26f, 1f)
    }

    // Keeps the closest valid attack target within range
    private fun considerNearestShootTarget(
        hero: Hero,
        pl: Player,
        range: Float,
        bestDist: Ref.FloatRef,
        best: Ref.ObjectRef<MapObject?>,
        other: MapObject
    ) {
        // Skips self, non-targets, dead players and squad members.
        if (other.id == hero.playerId) return
        if (!other.isAttackTarget) return
        if (other is Player && other.currentState is Player.State.Dead) return
        if (other is Player && gameState.squadMemberIds.contains(other.id)) return

        val dx = other.x - pl.x
        val dy = other.y - pl.y
        val dist = sqrt(dx * dx + dy * dy)
        // Objects within 0.001 of the player are excluded as well as those out of range.
        if (dist > range || dist <= 0.001f) return

        // Strict comparison keeps the first of equally distant targets.
        if (dist < bestDist.element) {
            bestDist.element = dist
            best.element = other
        }
    }

    // Scores a target by angle to the aim direction, distance and lateral offset; lower is better
    private fun considerAimTarget(
        hero: Hero,
        pl: Player,
        range: Float,
        dirY: Float,
        dirX: Float,
        aimDir: Float,
        bestScore: Ref.FloatRef,
        best: Ref.ObjectRef<MapObject?>,
        other: MapObject
    ) {
        if (other.id == hero.playerId) return
        if (!other.isAttackTarget) return
        if (other is Player && other.currentState is Player.State.Dead) return
        if (other is Player && gameState.squadMemberIds.contains(other.id)) return

        val dx = other.x - pl.x
        val dy = other.y - pl.y
        val dist = sqrt(dx * dx + dy * dy)
        if (dist > range || dist <= 0.001f) return

        // Perpendicular distance from the aim line. It is in pixels only if (dirX, dirY) has unit
        // length.
        val lateral = Math.abs(dx * dirY - dy * dirX)
        if (lateral > AUTO_AIM_MAX_LATERAL_PX) return

        val forward = dx * dirX + dy * dirY
        // Targets level with or behind the player are ignored.
        if (forward <= 0f) return

        val targetDir = atan2(dy.toDouble(), dx.toDouble()).toFloat()
        val angleDiff = Math.abs(normalizeAngle(targetDir - aimDir))
        if (angleDiff > AUTO_AIM_MAX_ANGLE_RAD) return

        val angleWeight = angleDiff / AUTO_AIM_MAX_ANGLE_RAD
        val distanceWeight = dist / range
        val lateralWeight = lateral / AUTO_AIM_MAX_LATERAL_PX
        // Weights 0.5/0.25/0.25. Example: angle 0.46 rad, half the range away, 320 px off the line
        // gives 0.25 + 0.125 + 0.0625 = 0.4375.
        val score = angleWeight * 0.5f + distanceWeight * 0.25f + lateralWeight * 0.25f
        if (score < bestScore.element) {
            bestScore.element = score
            best.element = other
        }
    }

    // Converts a slot rect from the 225x63 top-based background image into scene coordinates
    private fun rectToScene(sx: Float, sy: Float, r: SlotRect): SceneRect {
        val x0 = r.x0 * sx
        val x1 = r.x1 * sx
        // Flips y from the image's top-based rows to bottom-up scene coordinates. With sy = 1, a
        // slot with y0 = 15 and y1 = 49 spans 14 to 48, height 34.
        val y1Bottom = (63f - r.y0) * sy
        val y0Bottom = (63f - r.y1) * sy
        val w = x1 - x0
        val h = y1Bottom - y0Bottom
        return SceneRect(x0, y0Bottom, w, h)
    }

}
