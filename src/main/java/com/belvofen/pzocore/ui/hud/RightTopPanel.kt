/*
 * Builds a libGDX scene2d HUD table pinned to the top-right corner of its parent. It holds a row
 * of icon buttons above stacked frames for the clock, weapon ammo, the emission and the world
 * stash. Each button is a 48x45 Group on a shared background texture, and its ClickListener runs
 * the matching constructor callback. Outside code shows buttons through the setters and supplies
 * the time label and ammo table through the attach methods. Every frame, act reads GameState to
 * show, hide and refresh the emission and stash frames, and pulses the blessing and level-rewards
 * buttons.
 */
package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.belvofen.pzocore.game.GameState
import kotlin.math.abs
import kotlin.math.sin

class RightTopPanel(
    skin: Skin,
    val gameState: GameState,
    onChatClick: () -> Unit,
    onInventoryClick: () -> Unit,
    onQuestsClick: () -> Unit,
    onSkillsClick: () -> Unit,
    onPostalClick: () -> Unit,
    onPdaClick: () -> Unit,
    onBlessingClick: () -> Unit,
    onLevelRewardsClick: () -> Unit,
    onAdminClick: () -> Unit
) : Table(skin) {

    private val bg = Texture("ui/righttopbuttonbg.png")
    private val iconsTexture = Texture(Gdx.files.internal("ui/righttopicons.png"))
    /**
     * Cuts the icon sheet into 8 equal columns of one full-height row, so icons[0][i] is column i.
     */
    private val icons = TextureRegion.split(iconsTexture, iconsTexture.width / 8, iconsTexture.height)
    private val iconsStatusTexture = Texture(Gdx.files.internal("ui/statusicons.png"))
    /**
     * Cuts the status sheet the same way, into 16 equal columns.
     */
    private val iconsStatus = TextureRegion.split(iconsStatusTexture, iconsStatusTexture.width / 16, iconsStatusTexture.height)
    private val blessingIconTex = Texture("ui/blessing_zone_icon.png")
    private val levelRewardsIconTex = Texture("ui/level_rewards_icon.png")
    /**
     * Set only through setBlessingBlink; act animates the blessing button only while this is true
     * and the button is visible.
     */
    private var blessingBlink = false
    /**
     * Seconds of blessing animation so far; act sets it back to 0 whenever the animation stops, so
     * each new blink starts at full opacity.
     */
    private var blessingBlinkT = 0f
    /**
     * Unlike the blessing timer, this one is never reset, so the pulse picks up at its old phase
     * when the button is shown again.
     */
    private var levelRewardsBlinkT = 0f

    // Кнопка с фоном и иконкой из атласа righttopicons по индексу
    private fun btn(iconIndex: Int, onClick: () -> Unit): Group {
        val grp = Group()
        grp.setSize(48f, 45f)
        grp.addActor(Image(bg))
        val img = Image(icons[0][iconIndex])
        // Offsets the icon inside the 48x45 background.
        img.setPosition(8f, 5f)
        grp.addActor(img)
        grp.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                // The callback runs before ClickListener's own click handling.
                onClick()
                super.clicked(event, x, y)
            }
        })
        return grp
    }

    val chatButton: Group = btn(0, onChatClick)
    val inventoryButton: Group = btn(1, onInventoryClick)
    val questsButton: Group = btn(2, onQuestsClick)
    val skillsButton: Group = btn(3, onSkillsClick)
    val postalButton: Group = btn(4, onPostalClick)

    val pdaButton: Group = run {
        val grp = Group()
        grp.setSize(48f, 45f)
        grp.addActor(Image(bg))
        val img = Image(icons[0][2])
        img.setPosition(8f, 5f)
        grp.addActor(img)
        grp.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                onPdaClick()
                super.clicked(event, x, y)
            }
        })
        grp
    }

    val blessingButton: Group = run {
        val grp = Group()
        grp.setSize(48f, 45f)
        grp.addActor(Image(bg))
        // A larger, translucent gold copy of the same texture behind the icon; act finds it by its
        // name to animate it.
        val glow = Image(blessingIconTex).apply {
            setSize(36f, 36f)
            setPosition(6f, 4f)
            color = Color(1f, 0.86f, 0.32f, 0.28f)
            name = "blessingGlow"
        }
        grp.addActor(glow)
        val img = Image(blessingIconTex).apply {
            setSize(28f, 28f)
            setPosition(10f, 8f)
            name = "blessingIcon"
        }
        grp.addActor(img)
        grp.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                onBlessingClick()
                super.clicked(event, x, y)
            }
        })
        // Stays hidden until setBlessingVisible(true); the level-rewards and admin buttons below
        // start hidden the same way.
        grp.isVisible = false
        grp
    }

    val levelRewardsButton: Group = run {
        val grp = Group()
        grp.setSize(48f, 45f)
        grp.addActor(Image(bg))
        val img = Image(levelRewardsIconTex).apply {
            setSize(28f, 28f)
            setPosition(10f, 8f)
            name = "levelRewardsIcon"
        }
        grp.addActor(img)
        grp.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                onLevelRewardsClick()
                super.clicked(event, x, y)
            }
        })
        grp.isVisible = false
        grp
    }

    val adminPanelButton: Group = run {
        val grp = Group()
        grp.setSize(48f, 45f)
        grp.addActor(Image(bg))
        // Uses a tinted text label "A" instead of an atlas icon.
        val label = Label("A", skin)
        label.setFontScale(1.05f)
        label.setPosition(14f, 10f)
        label.color = Color(0.95f, 0.55f, 0.35f, 1f)
        grp.addActor(label)
        grp.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                onAdminClick()
                super.clicked(event, x, y)
            }
        })
        grp.isVisible = false
        grp
    }

    /**
     * Empty until attachTimeLabel fills it.
     */
    private val timeContainer = Table(skin)

    private val weaponAmmoContainer = Table(skin)

    private val emissionContainer = Table(skin)
    /**
     * Text and colour are set each frame in act, according to the emission phase.
     */
    private val emissionLabel = Label("", skin).apply { setFontScale(0.9f) }

    private val worldStashContainer = Table(skin)
    private val worldStashTitleLabel = Label("", skin).apply {
        setFontScale(0.76f)
        setWrap(true)
        setAlignment(Align.center)
    }
    private val worldStashTimerLabel = Label("", skin).apply {
        setFontScale(0.82f)
        setAlignment(Align.center)
    }

    /**
     * Встраивает метку времени в панель, заменяя прежнюю.
     */
    fun attachTimeLabel(label: Label) {
        // Clearing first means repeated calls replace the label instead of adding another frame.
        timeContainer.clear()
        val frame = Table(skin)
        frame.background = TextureRegionDrawable(TextureRegion(bg))
        frame.padTop(2f).padBottom(2f).padLeft(14f).padRight(14f)
        // The fixed width of 132 keeps the frame the same size while the text changes; the
        // emission frame uses the same layout.
        frame.add(label).width(132f).center()
        timeContainer.add(frame).right()
    }

    fun attachWeaponAmmoTable(table: Table) {
        // Same replace-on-attach rule as attachTimeLabel, with no frame around the table.
        weaponAmmoContainer.clear()
        weaponAmmoContainer.add(table).right()
    }

    init {
        // Buttons are added left to right in this order, so level rewards is leftmost and PDA is
        // rightmost.
        val actionsButtons = Table().apply {
            add(levelRewardsButton)
            add(adminPanelButton)
            add(blessingButton)
            add(postalButton)
            add(chatButton)
            add(inventoryButton)
            add(pdaButton)
        }

        // Сверху блок действий, ниже — время, боеприпасы, выброс и тайник.
        add(actionsButtons).right().row()
        add(timeContainer).right().padTop(6f).padBottom(4f).padLeft(10f).row()
        add(weaponAmmoContainer).right().padTop(4f).padBottom(2f).row()

        emissionContainer.apply {
            val frame = Table(skin)
            frame.background = TextureRegionDrawable(TextureRegion(bg))
            frame.padTop(2f).padBottom(2f).padLeft(14f).padRight(14f)
            frame.add(emissionLabel).width(132f).center()
            add(frame).right()
        }
        add(emissionContainer).right().padTop(2f).padBottom(4f).padLeft(10f).row()

        worldStashContainer.apply {
            val frame = Table(skin)
            frame.background = TextureRegionDrawable(TextureRegion(bg))
            frame.padTop(3f).padBottom(4f).padLeft(12f).padRight(12f)
            // Title and timer share a width of 156, and the title wraps inside it.
            frame.add(worldStashTitleLabel).width(156f).center().row()
            frame.add(worldStashTimerLabel).width(156f).center().padTop(2f)
            add(frame).right()
        }
        add(worldStashContainer).right().padTop(2f).padBottom(4f).padLeft(10f).row()

        // Fills the parent, and right().top() with pad 10 anchors all rows to the top-right
        // corner.
        setFillParent(true)
        right().top().pad(10f)
        pack()
    }

    override fun act(delta: Float) {
        if (blessingButton.isVisible && blessingBlink) {
            blessingBlinkT += delta
            // Opacity moves between 0.68 and 1 with a period of about 0.785 s. At t = 0 it is 1,
            // and at t ≈ 0.39 s, where sin(4t) = 1, it is 0.68.
            val p = 0.68f + 0.32f * (1f - abs(sin(blessingBlinkT * 4f)))
            blessingButton.color.a = p
            val glow = blessingButton.findActor<Image>("blessingGlow")
            val icon = blessingButton.findActor<Image>("blessingIcon")
            // p2 runs from 0 to 1 over about 1.26 s. The glow grows from 34 to 38 while its
            // position moves back by 2*p2, so its centre stays at (24, 22): for p2 = 1, x is 5 and
            // the width is 38, giving a centre of 5 + 19 = 24.
            val p2 = 0.5f + 0.5f * sin(blessingBlinkT * 5f)
            glow?.color = Color(1f, 0.86f, 0.32f, 0.18f + 0.32f * p2)
            glow?.setSize(34f + 4f * p2, 34f + 4f * p2)
            glow?.setPosition(7f - 2f * p2, 5f - 2f * p2)
            icon?.color = Color(1f, 1f, 1f, 0.88f + 0.12f * p2)
        } else {
            // Puts back the resting look: full opacity, a still glow and a plain white icon.
            blessingButton.color.a = 1f
            blessingBlinkT = 0f
            blessingButton.findActor<Image>("blessingGlow")?.apply {
                color = Color(1f, 0.86f, 0.32f, 0.24f)
                setSize(36f, 36f)
                setPosition(6f, 4f)
            }
            blessingButton.findActor<Image>("blessingIcon")?.color = Color.WHITE
        }

        if (levelRewardsButton.isVisible) {
            levelRewardsBlinkT += delta
            // A softer pulse between 0.76 and 1, with a period of about 0.87 s.
            val p = 0.76f + 0.24f * (1f - abs(sin(levelRewardsBlinkT * 3.6f)))
            levelRewardsButton.color.a = p
        } else {
            levelRewardsButton.color.a = 1f
        }

        val phase = gameState.emissionPhase
        // Phase 0 and unknown phases hide the frame, phase 1 shows a countdown, and phases 2 to 4
        // show that the emission is under way.
        when (phase) {
            0 -> emissionContainer.isVisible = false
            1 -> {
                emissionContainer.isVisible = true
                emissionLabel.color = Color(0.85f, 0.85f, 0.6f, 1f)
                // Drops the fraction and clamps below zero. For example, 125.7 becomes 125, which
                // shows as 2:05, and -3 shows as 0:00.
                val sec = gameState.emissionSecRemaining.toInt().coerceAtLeast(0)
                val m = sec / 60
                val s = sec % 60
                emissionLabel.setText("До выброса %d:%02d".format(m, s))
                emissionLabel.pack()
            }
            in 2..4 -> {
                emissionContainer.isVisible = true
                // Green while the player is in a shelter, red otherwise.
                emissionLabel.color = if (gameState.emissionInShelter)
                    Color(0.2f, 0.85f, 0.25f, 1f)
                else
                    Color(0.95f, 0.2f, 0.15f, 1f)
                emissionLabel.setText("Идёт выброс")
                emissionLabel.pack()
            }
            else -> emissionContainer.isVisible = false
        }

        val stashText = gameState.activeWorldStashText
        val stashSec = gameState.worldStashRemainingSec
        // The frame shows only when there is text and time left. For example, 90 seconds shows as
        // 1:30.
        if (stashText.isNullOrBlank() || stashSec <= 0) {
            worldStashContainer.isVisible = false
        } else {
            worldStashContainer.isVisible = true
            worldStashTitleLabel.color = Color(0.92f, 0.9f, 0.82f, 1f)
            worldStashTimerLabel.color = Color(0.78f, 0.92f, 0.8f, 1f)
            worldStashTitleLabel.setText(stashText)
            val m = stashSec / 60
            val s = stashSec % 60
            worldStashTimerLabel.setText("Исчезнет через %d:%02d".format(m, s))
        }

        // Runs last, so the children's own actions run after this frame's state is set.
        super.act(delta)
    }

    fun setBlessingVisible(visible: Boolean) {
        blessingButton.isVisible = visible
    }

    fun setBlessingBlink(needBlink: Boolean) {
        // Has no visible effect while the blessing button is hidden.
        blessingBlink = needBlink
    }

    fun setLevelRewardsVisible(visible: Boolean) {
        levelRewardsButton.isVisible = visible
    }

    fun setAdminPanelVisible(visible: Boolean) {
        adminPanelButton.isVisible = visible
    }
}
