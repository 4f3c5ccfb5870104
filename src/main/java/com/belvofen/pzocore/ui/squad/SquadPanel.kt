/*
 * Builds the squad window: a title row with a leave image, a separator, and a members table. The
 * constructor lays out the fixed parts once. refresh clears and rebuilds the member rows from
 * GameState on each call, so it must be called again whenever the squad changes. Clicks are not
 * acted on here. They are passed to onLeaveRequest and to onKickRequest, which receives the member
 * id and the shown name.
 */
package com.belvofen.pzocore.ui.squad

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.utils.DrawUtils
import kotlin.UninitializedPropertyAccessException

/**
 * Окно отряда: список участников и кнопка выхода;
 * лидер видит кнопки исключения у каждого участника.
 */
class SquadPanel(
    private val skin: Skin,
    private val gameState: GameState,
    private val onLeaveRequest: () -> Unit,
    private val onKickRequest: (kickedPlayerId: Int, name: String) -> Unit
) : Table(skin) {

    private val titleLabel = Label("Отряд", skin).apply {
        setFontScale(0.98f)
        setColor(Color(0.75f, 0.95f, 0.7f, 1f))
    }
    /**
     * The texture is loaded from the file once. Its drawable is then reused for every kick button
     * that refresh builds.
     */
    private val leaveButton = Image(Texture("windout.png")).apply {
        setSize(28f, 28f)
        addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                onLeaveRequest()
            }
        })
    }
    private val membersContainer = Table().apply {
        top().left()
    }

    init {
        top().left()
        background = DrawUtils.generateDrawableColor(Color(0.06f, 0.09f, 0.06f, 0.95f))
        pad(10f, 10f, 10f, 10f)

        add(titleLabel).left().padRight(12f)
        add(leaveButton).size(28f, 28f).top().right()
        row()

        val separatorColor = Color(1f, 1f, 1f, 0.1f)
        add(Image(DrawUtils.generateDrawableColor(separatorColor)))
            .colspan(2).height(1f).growX().padTop(4f).padBottom(4f)
        row()

        add(membersContainer).left().top().colspan(2)
        row()

        // pack sizes the panel to the fixed rows. refresh packs it again after the member list
        // changes.
        pack()
    }

    /** Обновить список участников. */
    fun refresh() {
        // The member labels use gameState.skin, not the panel's skin. If that property is
        // uninitialized or null, refresh returns and leaves the old rows in place.
        val skin = try { gameState.skin } catch (_: UninitializedPropertyAccessException) { return }
        if (skin == null) return
        membersContainer.clearChildren()
        // When there is no hero, heroId is -1, which makes isHeroLeader false and hides every kick
        // button.
        val heroId = gameState.hero?.playerId ?: -1
        val leaderId = gameState.squadLeaderId
        val isHeroLeader = heroId != -1 && heroId == leaderId
        // toList takes a copy, so the loop works on the member ids as they stood at this moment.
        val memberIds = gameState.squadMemberIds.toList()

        var firstRow = true
        for (memberId in memberIds) {
            // The hero's own row is left out, so the list shows only the other members.
            if (memberId == heroId) continue
            val obj = gameState.remoteObjectProcessor.getObject(memberId) as? Player
            // A member whose object is missing, or is not a Player, is shown with a generated name
            // and HP: —.
            val name = obj?.name ?: "Игрок $memberId"
            val life = obj?.life
            // toInt truncates: life 57.8 with maxLife 100 gives "HP: 57/100".
            val hpText = if (life != null) "HP: ${life.life.toInt()}/${life.maxLife.toInt()}" else "HP: —"
            val isLeader = memberId == leaderId

            // Thin separators go only between rows, never above the first row or below the last.
            if (!firstRow) {
                membersContainer.add(Image(DrawUtils.generateDrawableColor(Color(1f, 1f, 1f, 0.06f)))).colspan(2).height(1f).growX().padBottom(2f)
                membersContainer.row()
            }
            firstRow = false

            val row = Table().apply { touchable = Touchable.enabled; pad(0f, 0f, 6f, 4f) }
            val nameTable = Table()
            nameTable.add(Label(name, skin).apply { setFontScale(0.9f); setColor(Color(0.5f, 1f, 0.55f, 1f)) }).left().padRight(4f)
            if (isLeader) {
                nameTable.add(Label("Лидер", skin).apply { setFontScale(0.72f); setColor(Color(1f, 0.9f, 0.45f, 1f)) }).left()
            }
            row.add(nameTable).left().padRight(6f)
            row.add(Label(hpText, skin).apply { setFontScale(0.8f); setColor(Color(0.85f, 0.85f, 0.8f, 1f)) }).left().expandX().padRight(4f)
            // A kick button appears only when the hero leads the squad, and never on the leader's
            // own row.
            if (isHeroLeader && !isLeader) {
                val kickImg = Image(leaveButton.drawable).apply { setSize(20f, 20f); setColor(Color(1f, 0.55f, 0.45f, 1f)) }
                row.add(Table().apply {
                    touchable = Touchable.enabled
                    add(kickImg).center()
                    addListener(object : ClickListener() {
                        // Returning true lets this listener receive touchUp. Stopping the event
                        // keeps the touch from reaching the enclosing touchable row. Lowering
                        // alpha gives feedback while the button is pressed.
                        override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                            event.stop(); kickImg.color.a = 0.6f; return true
                        }
                        override fun touchUp(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int) {
                            // On release, alpha is restored and the kick request is sent with the
                            // member id and the name shown in the row.
                            event.stop(); kickImg.color.a = 1f; onKickRequest(memberId, name)
                        }
                    })
                }).width(28f).right()
            }
            membersContainer.add(row).left()
            membersContainer.row()
        }
        // Packs the whole panel so its size follows the new number of member rows.
        pack()
    }
}
