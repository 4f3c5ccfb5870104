/*
 * Shows the details of one skill: its icon, name, description, experience cost, and a learn button
 * if the hero lacks the skill. The constructor builds the child actors once and puts them into
 * hidden groups. Each call to setWindowSkil refills them and makes them visible. A click on the
 * close image hides the groups again. A click on the learn button asks the hero to learn whichever
 * skill was shown last.
 */
package com.belvofen.pzocore.ui.dialogs

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.ui.hud.Hud

class SkillInfoDialog(skin: Skin, val gameState: GameState, val hud: Hud) :
    Dialog("", skin) {
    /**
     * Holds the icon, description, both cost labels and the close image; it stays hidden until
     * setWindowSkil shows it.
     */
    val gwind: Group = Group()
    /**
     * Its only possible child is learnButton, which setWindowSkil adds again on each call.
     */
    val buttons: Group = Group()
    val textwind: Label = Label("Используется для повышения здоровья.\nЭффект: здоровье +40", skin)
    val price: Label = Label("Цена покупки - 100р", skin)
    val cenaopit: Label = Label("Требуется 200 очков опыта.", skin)
    val learnButton: TextButton
    val imgwind: Image = Image()
    val out: Image = Image(Texture("windout.png"))
    var idtorg: Int = 0
    /**
     * Written by setWindowSkil and read only when learnButton is clicked, so the button acts on
     * the most recently shown skill.
     */
    var skillId: Int = 0

    init {
        price.setPosition(265f, 180f)
        price.isVisible = false
        // price and cenaopit share one spot; setWindowSkil hides price and shows cenaopit, so they
        // never overlap there.
        cenaopit.setPosition(265f, 180f)
        cenaopit.isVisible = false
        gwind.isVisible = false
        buttons.isVisible = false
        imgwind.setSize(50f, 50f)
        imgwind.setPosition(165f, 315f)
        out.setSize(44f, 44f)
        out.setPosition(625f, 335f)
        // Hides only the inner groups, not the dialog itself.
        out.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                gwind.isVisible = false
                buttons.isVisible = false
                super.clicked(event, x, y)
            }
        })

        learnButton = TextButton("Изучить", skin)
        learnButton.setSize(140f, 30f)
        learnButton.setPosition(165f, 115f)
        // The safe call sends nothing when there is no hero.
        learnButton.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                // The server response is ignored here
                gameState.hero?.learnSkill(skillId) { response -> }
                super.clicked(event, x, y)
            }
        })
        gwind.addActor(imgwind)
        gwind.addActor(textwind)
        gwind.addActor(price)
        gwind.addActor(cenaopit)
        gwind.addActor(out)

    }

    fun setWindowSkil(
        name: String?,
        opisanie: String?,
        drawable: Drawable?,
        colvoop: Int,
        skillId: Int
    ) {
        // With no hero it returns before changing anything, so the previous skill's contents stay
        // on screen.
        val hero = this.gameState.hero ?: return
        this.price.isVisible = false
        this.skillId = skillId
        this.cenaopit.setText("Требуется " + colvoop + " очков опыта.")
        this.cenaopit.isVisible = true
        this.gwind.isVisible = true
        this.buttons.isVisible = true
        // Clearing first keeps learnButton from being added twice, and it leaves the group empty
        // when hero.skills already has this skill.
        this.buttons.clear()
        if (!hero.skills.contains(skillId)) {
            this.buttons.addActor(this.learnButton)
        }
        this.titleLabel.setText(name)
        this.titleLabel.pack()
        this.textwind.setText(opisanie)
        this.textwind.pack()
        // Pins the description's top edge at y 315, level with the icon; a 40-unit-tall label
        // lands at y 275 and grows downward.
        this.textwind.setPosition(165f, (315 - textwind.height))
        this.imgwind.drawable = drawable
    }
}
