package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Scaling
import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzocore.ui.Chat
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzoprotocol.rewards.LevelRewardClaimResponseBin
import kotlin.jvm.internal.Ref

class Hud {
	private lateinit var skin: Skin
	private lateinit var gameState: GameState
	private var lastReviveHintAtMs: Long = 0L
	private var lastReviveHintTargetId: Int = 0
	private lateinit var stage: Stage

	private lateinit var chat: Chat
	private lateinit var lastState: JoystickState

    private lateinit var blessingCards: List<TextButton>
    internal var blessingRoundIdActive: Int = 0
    internal var blessingRevealDone: Boolean = false
    private var blessingCloseBtn: TextButton? = null

    /**
     * Builds a hidden full-screen overlay with six cards laid out as two rows of three and a close
     * button that appears only after the reveal.
     */
    private fun buildBlessingOverlay(): Table {
        val overlay = Table().apply {
            setFillParent(true)
            background = DrawUtils.generateDrawableColor(Color(0f, 0f, 0f, 0.78f))
            isVisible = false
        }

        val win = Table(skin).apply {
            background = DrawUtils.generateDrawableColor(Color(0.1f, 0.09f, 0.08f, 0.98f))
            pad(20f)
            defaults().pad(6f)
        }
        win.add(Label("Благословение зоны", skin).apply {
            color = Color(0.98f, 0.95f, 0.8f, 1f)
            setFontScale(1.15f)
        }).center().colspan(3).row()
        win.add(Label("Выберите одно из 6 окон", skin).apply { color = Color(0.82f, 0.82f, 0.84f, 1f) }).center().colspan(3).row()

        val cards = ArrayList<TextButton>(6)
        for (i in 0 until 6) {
            val b = TextButton("?", skin).apply {
                color = Color(0.22f, 0.22f, 0.24f, 1f)
                isTransform = true
                // A centred origin with isTransform lets the scaleTo flip squeeze each card toward
                // its middle instead of its corner.
                setOrigin(1) // Align.center
            }
            renderBlessingCardHidden(b)
            b.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    // After a successful pick, further clicks on any card send nothing.
                    if (blessingRevealDone) return
                    val hero = getGameState().hero ?: return
                    // The card index i is sent with the active round id, and the server's answer
                    // drives the reveal.
                    hero.pickBlessing(blessingRoundIdActive, i) { resp -> onBlessingPickResult(resp) }
                }
            })
            cards.add(b)
            win.add(b).width(120f).height(84f)
            // A row break after every third card gives the 3x2 grid.
            if ((i + 1) % 3 == 0) win.row()
        }

        val close = TextButton("Закрыть", skin).apply { isVisible = false }
        close.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                overlay.isVisible = false
            }
        })
        blessingCloseBtn = close
        win.add(close).center().colspan(3).padTop(10f).row()

        blessingCards = cards
        overlay.add(win).expand().center()
        return overlay
    }

    /**
     * Any nonzero code shows a message and leaves the cards hidden and clickable; only code 3 gets
     * its own inventory-full text.
     */
    fun onBlessingPickResult(resp: com.belvofen.pzoprotocol.rewards.BlessingPickResponseBin) {
        if (resp.code != 0) {
            val msg = when (resp.code) {
                3 -> "Недостаточно места в инвентаре"
                else -> "Благословение недоступно"
            }
            showMessage(msg)
            return
        }
        blessingRevealDone = true
        val rewards = resp.rewards
        for (i in blessingCards.indices) {
            val c = blessingCards[i]
            // Clearing first keeps a repeated result from stacking a second flip on top of a
            // running one.
            c.clearActions()
            c.isDisabled = true
            // The flips are staggered by 0.06 s per card. For example, card 5 starts at 0.30 s,
            // narrows to 5% width over 0.08 s, swaps its content, then widens back over 0.12 s,
            // ending at 0.50 s.
            c.addAction(
                Actions.sequence(
                    Actions.delay(0.06f * i),
                    Actions.scaleTo(0.05f, 1f, 0.08f),
                    Actions.run {
                        // A reward list shorter than six falls back to code 0, which shows as
                        // "Пусто" with no icon.
                        val code = rewards.getOrElse(i) { 0 }
                        renderBlessingCardReveal(c, code)
                    },
                    Actions.scaleTo(1f, 1f, 0.12f),
                )
            )
        }
        blessingCloseBtn?.isVisible = true
    }

    private fun blessingRewardLabel(code: Int): String = when (code) {
        1 -> "Премиум 15 мин"
        2 -> "Рем. набор брони"
        3 -> "Рем. набор оружия"
        else -> "Пусто"
    }

    /**
     * Each type code is tried in order and the first image that loads is returned. Exceptions are
     * skipped, and null means none loaded.
     */
    private fun safeItemDrawable(vararg typeCodes: String): Drawable? {
        typeCodes.forEach { tc ->
            try {
                return ItemsRepo.getImage(tc).drawable
            } catch (_: Exception) {
            }
        }
        return null
    }

    private fun blessingRewardDrawable(code: Int): Drawable? = when (code) {
        // Code 1 gets an icon only when the file exists; otherwise the card shows text alone.
        1 -> if (Gdx.files.internal("ui/blessing_zone_icon.png").exists()) TextureRegionDrawable(TextureRegion(Texture("ui/blessing_zone_icon.png"))) else null
        2 -> safeItemDrawable("item_arm_rem")
        3 -> safeItemDrawable("item_repair_guns")
        else -> null
    }

    private fun renderBlessingCardHidden(card: TextButton) {
        card.clearChildren()
        card.setColor(0.22f, 0.22f, 0.24f, 1f)
        card.add(Label("?", skin).apply {
            color = Color(0.9f, 0.9f, 0.92f, 1f)
            setFontScale(1.4f)
            setAlignment(1)
        }).center()
    }

    private fun renderBlessingCardReveal(card: TextButton, rewardCode: Int) {
        card.clearChildren()
        val content = Table(skin).apply { defaults().pad(2f) }
        val d = blessingRewardDrawable(rewardCode)
        // With no drawable, the card shows only the label.
        if (d != null) {
            content.add(Image(d).apply { setScaling(Scaling.fit) }).size(36f, 36f).center().row()
        }
        content.add(Label(blessingRewardLabel(rewardCode), skin).apply {
            color = Color(0.92f, 0.92f, 0.94f, 1f)
            setWrap(true)
            setAlignment(1)
        }).width(96f).center().row()
        card.add(content).expand().center()
    }

	fun onLevelRewardClaimResult(resp: LevelRewardClaimResponseBin) {
		val msg = when (resp.code) {
			0 -> "Награда получена"
			2 -> "Награда уже получена"
			3 -> "Недостаточный уровень"
			4 -> "Недостаточно места в инвентаре"
			else -> "Не удалось получить награду"
		}
		showMessage(msg)
	}

	private fun showReviveConfirmDialog(target: Player) {
		val dialog = object : Dialog("Помочь сталкеру?", skin) {
			override fun result(obj: Any?) {
				// Only the "Да" button, which passes true, sends the revive. "Нет" or any other
				// result does nothing.
				if (obj != true) return
				val hero = getGameState().hero ?: return
				hero.revivePlayer(target.id) { }
			}
		}
		val t = dialog.contentTable
		t.clearChildren()
		t.defaults().pad(6f)
		t.add(Label("Будет использовано:", skin).apply { color = Color(0.92f, 0.92f, 0.94f, 1f) }).center().row()
		val resRow = Table(skin)
		resRow.add(Image(ItemsRepo.getImage("item_medicine_chest").drawable)).size(34f, 34f).padRight(6f)
		resRow.add(Label("Обычная аптечка x3", skin).apply { color = Color(0.98f, 0.9f, 0.72f, 1f) })
		t.add(resRow).center().row()
		dialog.button(TextButton("Да", skin), true)
		dialog.button(TextButton("Нет", skin), false)
		dialog.show(stage)
	}

	private fun maybeShowReviveHint(heroPlayer: Player?) {
		if (heroPlayer == null) return
		// No hint is shown while the hero is dead.
		if (isHeroDeadClient()) return
		val now = System.currentTimeMillis()
		var nearest: Player? = null
		var nearestD2 = Float.MAX_VALUE
		for (obj in gameState.remoteObjectProcessor.activeRemoteControllers.values) {
			val pl = obj as? Player ?: continue
			if (pl.id == heroPlayer.id) continue
			if (pl.currentState !is Player.State.Dead) continue
			if (!pl.waitingForHelp) continue
			val dx = pl.x - heroPlayer.x
			val dy = pl.y - heroPlayer.y
			val d2 = dx * dx + dy * dy
			// Squared distances are compared against 200² = 40000, so no square root is needed.
			if (d2 <= 200f * 200f && d2 < nearestD2) {
				nearestD2 = d2
				nearest = pl
			}
		}
		val target = nearest ?: return
		// A new target triggers the hint at once; the same target repeats only after more than 15
		// s, e.g. at 15001 ms.
		if (target.id != lastReviveHintTargetId || now - lastReviveHintAtMs > 15_000L) {
			lastReviveHintTargetId = target.id
			lastReviveHintAtMs = now
			showMessage("Рядом сталкер ждёт помощи")
		}
	}

	private fun stopAllHeroInput() {
		lastState.rad = null
		gameState.hero?.stay()
	}

	private fun isChatBlockingKeyboard(): Boolean {
		if (chat.onWriting) return true
		return stage.keyboardFocus is TextField
	}

	private fun pickNearestShootTargetId(hero: com.belvofen.pzocore.entities.Hero, pl: com.belvofen.pzocore.mapobjects.units.Player, range: Float): Int? {
		// Shared holders so the per-candidate check can update the running best
		val best = Ref.ObjectRef<MapObject>()
		val bestDist = Ref.FloatRef()
		// Starting at the maximum lets the first in-range candidate become the best.
		bestDist.element = Float.MAX_VALUE

		for (other in gameState.remoteObjectProcessor.activeRemoteControllers.values) {
			pickNearestShootTargetIdConsider(hero, this, pl, range, bestDist, best, other)
		}
		for (other in gameState.activeLocalControllers.values) {
			pickNearestShootTargetIdConsider(hero, this, pl, range, bestDist, best, other)
		}
		return best.element?.id
	}
}
