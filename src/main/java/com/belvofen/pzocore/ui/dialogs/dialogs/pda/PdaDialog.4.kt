package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Scaling
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.ui.hud.Hud
import com.belvofen.pzocore.utils.DrawUtils

class PdaDialog(
    private val gameState: GameState,
    private val hud: Hud
) : ClosableDialog() {

    internal fun showLevelRewardsDialog(skin: Skin) {
        // The dialog may be opened before this PdaDialog is on a stage; in that case it falls back
        // to the HUD's stage, which is also used for centering.
        val st = stage ?: hud.stage

        // Parallel arrays: one entry per level reward card
        val levelReq = intArrayOf(5, 10, 15, 20, 30, 50, 70, 100)
        // These codes are what levelRewardsClaimed stores and what claimLevelReward receives.
        // Every parallel array here must keep exactly eight entries, because the loop indexes them
        // by 0..7.
        val rewardCode = intArrayOf(0, 1, 2, 3, 4, 5, 6, 7)
        val rewardTitle = arrayOf(
            "Аптечки", "Пистолет", "Ремкомплект оружия", "Ремкомплект брони",
            "Премиум", "Аномалиты", "Броня + М4А1 лес", "Премиум + SPAS"
        )
        val rewardLabel = arrayOf(
            "Армейская аптечка x3", "Пистолет x1", "Рем. набор оружия x5", "Рем. набор брони x5",
            "Премиум 7 дней", "Аномалиты x500", "Куртка x1 + М4А1 лес.кам. x1", "Премиум 30 дней + SPAS x1"
        )
        // Entries ending in ".png" are texture paths, others are item codes
        val rewardPrimaryIcon = arrayOf(
            "item_medicine_chest_3", "weapon_pistolet_3", "item_repair_guns", "item_arm_rem",
            "ui/reward_premium_7d.png", "ui/reward_anomalites_500.png", "armor_jacket_3", "ui/reward_premium_30d.png"
        )
        val rewardSecondaryIcon = arrayOf(
            null, null, null, null, null, null, "weapon_avtomat_2_forest", "weapon_spas"
        )

        val dialog = Dialog("Награды за уровни", skin)
        val root = dialog.contentTable
        root.clearChildren()
        root.defaults().pad(4f)

        val grid = Table(skin)
        grid.left().top()
        // The fixed range must match the array lengths. More entries would never be shown, and
        // fewer would throw an index error.
        for (i in 0..7) {
            val hero = gameState.hero
            // With no hero, every card is drawn as unclaimed and locked at level 1. Clicks then do
            // nothing.
            val claimed = hero?.levelRewardsClaimed?.contains(rewardCode[i]) ?: false
            // "Ready to claim" means unlocked and not yet claimed. This pairing drives the
            // highlight colours and the pulse below.
            val unlocked = (hero?.level ?: 1) >= levelReq[i]

            val levelBox = Table(skin)
            levelBox.background = DrawUtils.generateDrawableColor(
                if (unlocked && !claimed)
                    Color(0.30f, 0.24f, 0.14f, 0.98f)
                else
                    Color(0.22f, 0.20f, 0.17f, 0.98f)
            )
            levelBox.pad(4f)

            val levelText = Label(levelReq[i].toString() + " ур.", skin)
            levelText.color =
                if (unlocked && !claimed) Color(1f, 0.90f, 0.62f, 1f) else Color(0.86f, 0.86f, 0.90f, 1f)
            levelText.setFontScale(1.02f)
            levelBox.add(levelText).center().row()

            val cardBase = Table(skin)
            cardBase.background = DrawUtils.generateDrawableColor(
                if (claimed)
                    Color(0.16f, 0.16f, 0.17f, 0.84f)
                else
                    Color(0.10f, 0.11f, 0.13f, 0.97f)
            )
            cardBase.pad(6f)

            val primaryDrawable = if (rewardPrimaryIcon[i].endsWith(".png")) {
                TextureRegionDrawable(TextureRegion(Texture(rewardPrimaryIcon[i])))
            } else {
                ItemsRepo.getImage(rewardPrimaryIcon[i]).drawable
            }
            val primaryIcon = Image(primaryDrawable)
            primaryIcon.setSize(34f, 34f)
            primaryIcon.setScaling(Scaling.fit)
            if (claimed) primaryIcon.color = Color(0.56f, 0.56f, 0.56f, 0.85f)

            val iconRow = Table(skin)
            iconRow.add(primaryIcon).size(34f, 34f).left()

            val secondaryCode = rewardSecondaryIcon[i]
            if (secondaryCode != null) {
                val plusLabel = Label("+", skin)
                plusLabel.color =
                    if (claimed) Color(0.55f, 0.55f, 0.55f, 0.85f) else Color(0.88f, 0.85f, 0.78f, 1f)
                iconRow.add(plusLabel).padLeft(2f).padRight(2f)
                // Uses the same ".png" rule as the primary icon: a texture path is loaded
                // directly, and anything else is looked up as an item code.
                val secondaryDrawable = if (secondaryCode.endsWith(".png")) {
                    TextureRegionDrawable(TextureRegion(Texture(secondaryCode)))
                } else {
                    ItemsRepo.getImage(secondaryCode).drawable
                }
                val secondaryIcon = Image(secondaryDrawable)
                secondaryIcon.setSize(28f, 28f)
                secondaryIcon.setScaling(Scaling.fit)
                if (claimed) secondaryIcon.color = Color(0.56f, 0.56f, 0.56f, 0.85f)
                iconRow.add(secondaryIcon).size(28f, 28f).left()
            }

            val moneyWrap = Table(skin)
            moneyWrap.background = DrawUtils.generateDrawableColor(
                if (claimed) Color(0.20f, 0.20f, 0.20f, 0.60f) else Color(0.28f, 0.22f, 0.08f, 0.95f)
            )
            moneyWrap.pad(2f, 6f, 2f, 6f)
            val moneyText = Label("+500 р.", skin)
            moneyText.color =
                if (claimed) Color(0.65f, 0.65f, 0.65f, 0.88f) else Color(1f, 0.90f, 0.45f, 1f)
            moneyWrap.add(moneyText)

            val textColor =
                if (claimed) Color(0.60f, 0.60f, 0.62f, 0.90f) else Color(0.92f, 0.92f, 0.95f, 1f)

            val titleLabel = Label(rewardTitle[i], skin)
            titleLabel.color = textColor
            titleLabel.setAlignment(Align.center)
            titleLabel.setFontScale(1.00f)
            cardBase.add(titleLabel).center().row()

            cardBase.add(iconRow).padTop(4f).center().row()

            val detailLabel = Label(rewardLabel[i], skin)
            detailLabel.color = textColor
            detailLabel.setWrap(true)
            detailLabel.setAlignment(Align.center)
            detailLabel.setFontScale(0.92f)
            cardBase.add(detailLabel).width(136f).center().padTop(6f).row()

            cardBase.add(moneyWrap).padTop(6f).center().row()

            val cardStack = Stack()
            cardStack.add(cardBase)
            if (claimed) {
                val claimedOverlay = Table(skin)
                claimedOverlay.background = DrawUtils.generateDrawableColor(Color(0f, 0f, 0f, 0.45f))
                val claimedLabel = Label("ПОЛУЧЕНО", skin)
                claimedLabel.color = Color(0.84f, 0.84f, 0.84f, 0.90f)
                claimedOverlay.add(claimedLabel).center()
                // Neither the overlay nor its label takes touch input, so hits land on the card
                // beneath it.
                claimedOverlay.touchable = Touchable.disabled
                cardStack.add(claimedOverlay)
            }

            val wrap = Table(skin)
            wrap.add(levelBox).width(188f).height(34f).row()
            wrap.add(Image(DrawUtils.generateDrawableColor(Color(0.30f, 0.26f, 0.20f, 1f))))
                .width(188f).height(1f).row()
            wrap.add(cardStack).width(188f).height(190f).row()

            // Pulse cards whose reward is ready to be claimed
            if (unlocked && !claimed) {
                // One pulse cycle is four 0.35 s steps, which is 1.4 s, and it repeats until the
                // dialog goes away. The tint on wrap multiplies into all of its children.
                wrap.addAction(
                    Actions.forever(
                        Actions.sequence(
                            Actions.color(Color(1f, 0.96f, 0.72f, 1f), 0.35f),
                            Actions.color(Color.WHITE, 0.35f),
                            Actions.color(Color(1f, 0.92f, 0.62f, 1f), 0.35f),
                            Actions.color(Color.WHITE, 0.35f)
                        )
                    )
                )
            }

            val idx = i
            wrap.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    // The checks are repeated at click time against the current hero, since the
                    // card state was fixed when the dialog was built.
                    val hero = gameState.hero ?: return
                    if (hero.level < levelReq[idx]) {
                        hud.showMessage("Требуется " + levelReq[idx] + " уровень")
                        return
                    }
                    if (hero.levelRewardsClaimed.contains(rewardCode[idx])) {
                        hud.showMessage("Уже получено")
                        return
                    }
                    // After a successful claim, this dialog is closed and a fresh one is built, so
                    // colours, overlay and pulse reflect the new claimed set.
                    hero.claimLevelReward(rewardCode[idx]) {
                        dialog.hide()
                        showLevelRewardsDialog(skin)
                    }
                }
            })

            // Each cell is 192 wide around 188-wide content.
            grid.add(wrap).width(192f).padRight(12f).padBottom(12f)
            // This gives four cards per row, so the eight rewards make two rows.
            if ((i + 1) % 4 == 0) grid.row()
        }

        root.add(grid).left().row()
        dialog.button(TextButton("Закрыть", skin))
        dialog.setSize(900f, 640f)
        // This centres the dialog on the stage. For example, a 1280x720 stage gives (190, 40).
        dialog.setPosition((st.width - dialog.width) / 2f, (st.height - dialog.height) / 2f)
        dialog.show(st)
    }

    private fun buildGroupsPage(skin: Skin): Actor {
        val table = Table(skin)
        table.top().left()
        table.defaults().pad(10f).left().growX()

        val titleLabel = Label("Группировки", skin)
        titleLabel.color = Color.WHITE
        table.add(titleLabel).row()

        val infoLabel = Label("Временно недоступно. Будет добавлено отдельным шагом.", skin)
        infoLabel.setWrap(true)
        infoLabel.color = Color.LIGHT_GRAY
        table.add(infoLabel).width(621f).row()

        val pane = ScrollPane(table, skin)
        pane.setFadeScrollBars(false)
        // Only vertical scrolling is enabled; the fixed-width label wraps instead of scrolling
        // sideways.
        pane.setScrollingDisabled(true, false)
        return pane
    }

}
