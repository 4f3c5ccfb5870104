package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.repos.SkillsRepo
import com.belvofen.pzocore.repos.SkillsRepo.Branch
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.utils.DrawUtils

class PdaDialog : ClosableDialog() {
    internal val gameState: GameState = getInstance()

    private var onSkillsPageRefresh: (() -> Unit)? = null

    private var skillsPageRefreshHook: (() -> Unit)? = null

    private fun buildSkillsPage(skin: Skin): Actor {
        val root = Table(skin).apply {
            top().left()
            defaults().pad(6f).left().growX()
            background = DrawUtils.generateDrawableColor(Color(0.1f, 0.09f, 0.08f, 0.97f))
            pad(14f)
        }

        root.add(
            Label("Умения", skin).apply {
                color = Color(0.92f, 0.96f, 1.0f, 1.0f)
                setFontScale(1.08f)
            }
        ).padBottom(8f).row()

        val branchRow = Table(skin).apply {
            left().top()
        }
        val btnCombat = TextButton("Бой", skin)
        val btnSurvival = TextButton("Выживание", skin)
        val btnSupport = TextButton("Поддержка", skin)
        branchRow.add(btnCombat).width(140f).height(44f).padRight(6f)
        branchRow.add(btnSurvival).width(140f).height(44f).padRight(6f)
        branchRow.add(btnSupport).width(140f).height(44f)
        root.add(branchRow).padBottom(10f).row()

        val expRow = Table(skin).apply {
            left().top()
        }
        val expPrefixLabel = Label("", skin).apply {
            color = Color(0.78f, 0.78f, 0.76f, 1.0f)
        }
        val expFreeLabel = Label("", skin).apply {
            color = Color(0.45f, 1.0f, 0.5f, 1.0f)
        }
        expRow.add(expPrefixLabel).left()
        expRow.add(expFreeLabel).left().padLeft(2f)
        root.add(expRow).padBottom(12f).row()

        val contentTable = Table(skin).apply {
            top().left()
        }
        val pane = ScrollPane(contentTable, skin).apply {
            setFadeScrollBars(false)
            // Only vertical scrolling, so wide content does not scroll sideways.
            setScrollingDisabled(true, false)
            setOverscroll(false, false)
        }
        root.add(pane).grow().row()

        // Captured by every listener and both refresh lambdas, so a refresh always rebuilds
        // whichever branch was clicked last, not the one current when the lambda was made.
        var currentBranch = Branch.COMBAT
        val iconSize = 64f
        val cellSize = 78f
        val perksPerRow = 5
        btnCombat.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                currentBranch = Branch.COMBAT
                buildSkillsPageRebuild(currentBranch, contentTable, this@PdaDialog, expPrefixLabel, expFreeLabel, skin, perksPerRow, cellSize, iconSize, Branch.COMBAT)
            }
        })
        btnSurvival.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                currentBranch = Branch.SURVIVAL
                buildSkillsPageRebuild(currentBranch, contentTable, this@PdaDialog, expPrefixLabel, expFreeLabel, skin, perksPerRow, cellSize, iconSize, Branch.SURVIVAL)
            }
        })
        btnSupport.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                currentBranch = Branch.SUPPORT
                buildSkillsPageRebuild(currentBranch, contentTable, this@PdaDialog, expPrefixLabel, expFreeLabel, skin, perksPerRow, cellSize, iconSize, Branch.SUPPORT)
            }
        })

        // Both refresh lambdas rebuild the current branch in place; the label and grid references
        // they hold come from the most recent buildSkillsPage call.
        onSkillsPageRefresh = {
            buildSkillsPageRebuild(currentBranch, contentTable, this@PdaDialog, expPrefixLabel, expFreeLabel, skin, perksPerRow, cellSize, iconSize, currentBranch)
        }
        skillsPageRefreshHook = {
            buildSkillsPageRebuild(currentBranch, contentTable, this@PdaDialog, expPrefixLabel, expFreeLabel, skin, perksPerRow, cellSize, iconSize, currentBranch)
        }
        // Первый рендер ветки БОЙ.
        buildSkillsPageRebuild(currentBranch, contentTable, this@PdaDialog, expPrefixLabel, expFreeLabel, skin, perksPerRow, cellSize, iconSize, Branch.COMBAT)
        return root
    }

    /** Перерисовать страницу «Умения» извне. */
    fun refreshSkillsPageExternal() {
        // Does nothing until buildSkillsPage has run and set the hook.
        skillsPageRefreshHook?.invoke()
    }

    /** Открыть этот же диалог и показать попап уровней/перков. */
    fun openLevelRewardsDialog() {
        // Copied to a local so the null check smart-casts; the dialog is shown only if it already
        // has a stage, but the rewards popup is requested either way.
        val stage = stage
        if (stage != null) {
            show(stage)
        }
        showLevelRewardsDialog(getSkin())
    }

    internal fun showSkillInfoDialog(sd: com.belvofen.pzocore.repos.SkillsRepo.SkillData, learned: Boolean, skin: Skin) {
        val dialog = Dialog(sd.name, skin)
        val content = dialog.contentTable
        content.clearChildren()
        content.defaults().left().padBottom(6f)
        content.add(Label("Описание", skin)).row()
        content.add(Label(sd.description, skin).apply { wrap = true }).width(280f).row()
        content.add(Label("Требует", skin)).row()
        val reqParts = mutableListOf<String>()
        // Level 1 is not listed as a requirement.
        if (sd.minLevel > 1) reqParts.add("${sd.minLevel} уровень")
        // Prerequisites for these perk ids are hardcoded here, so renumbering perks in SkillsRepo
        // means updating these checks too.
        if (sd.id == 23) reqParts.add("перк Торговец или Скупщик")
        if (sd.id == 30) reqParts.add("перк Ремонтник 1")
        if (sd.id == 32) reqParts.add("перк Пояс артефактов I")
        if (sd.id == 34) reqParts.add("любой перк ветки «Выживание»")
        if (sd.id == 44) reqParts.add("перк «Аккуратность оружия»")
        if (sd.id == 45) reqParts.add("перк «Дальность оружия I»")
        if (sd.id == 46) reqParts.add("перк «Дальность оружия II»")
        // Parts are joined with ". ", so minLevel 5 with id 30 gives "5 уровень. перк Ремонтник
        // 1"; with no parts a dash is shown.
        content.add(Label(if (reqParts.isEmpty()) "—" else reqParts.joinToString(". "), skin).apply { wrap = true }).width(280f).row()
        content.add(Label("Цена", skin)).row()
        content.add(Label("${sd.price} опыта", skin)).row()
        if (!learned) {
            val learnBtn = TextButton("Изучить", skin)
            learnBtn.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    // With no hero the click is ignored and the dialog stays open.
                    val h = gameState.hero ?: return
                    // The skills page is refreshed only when learning succeeds; a failure leaves
                    // it unchanged.
                    h.learnSkill(sd.id) { success ->
                        if (success) {
                            refreshSkillsPageExternal()
                        }
                    }
                    // Hidden right after the learn request is made, without waiting for its
                    // result.
                    dialog.hide()
                }
            })
            dialog.button(learnBtn)
        } else {
            val learnedBtn = TextButton("Изучено", skin)
            // Kept visible but disabled so learned perks still show their state.
            learnedBtn.isDisabled = true
            dialog.button(learnedBtn)
        }
        dialog.button(TextButton("Закрыть", skin))
        dialog.show(stage)
    }

}
