/*
 * A right-anchored HUD panel that plays queued notices one at a time: items, experience,
 * achievements, info text, stash events, reputation and bar quests. The public setters only append
 * an Entry to a queue, and act() takes the next one whenever the panel is idle. applyEntry then
 * sets the icon, both labels, the background colour and sometimes a sound. A four-state machine
 * slides viewTable in from the right, holds it, then slides it out, driving its x offset from
 * stateTime. A notice added while another is showing waits until the current one has fully left.
 */
package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzocore.utils.Sounds
import java.util.concurrent.ConcurrentLinkedQueue

class NewItemMessage(private val skin: Skin) : Table() {

    // ---------- ОЧЕРЕДЬ ----------
    private sealed class Entry {
        data class Item(val typeItem: String) : Entry()
        data class Exp(val branchId: Int, val amount: Int) : Entry()
        data class Achievement(val name: String) : Entry()
        data class Info(val text: String) : Entry()
        data class StashSpawn(val text: String) : Entry()
        data class StashFound(val text: String) : Entry()
        data class StashExpired(val text: String) : Entry()
        data class Repa(val amount: Int) : Entry()
        data class BarBountyQuest(val subtitle: String) : Entry()
    }
    /**
     * A concurrent FIFO, so setters may be called from threads other than the one running act(),
     * and notices appear in the order they were added.
     */
    private val queue = ConcurrentLinkedQueue<Entry>()

    // ---------- UI ----------
    private val group = Group().apply { width = 150f; height = 50f }
    private val viewTable = Table()
    private val itemIcon = Image().apply { isVisible = true }
    private val titleLabel = OutlinedLabel("Добавлен", skin).apply { setFontScale(0.85f) }
    private val subLabel   = OutlinedLabel("предмет", skin).apply { setFontScale(0.85f) }

    // ---------- СОСТОЯНИЕ ----------
    private var current: Entry? = null
    /**
     * Time spent in the current state, scaled by SPEED and reset to 0 on every state change.
     */
    private var stateTime = 0f
    private var currentShowTime = DEFAULT_SHOW_TIME
    private var state: State = State.WaitForShowing

    /**
     * The outer table fills its parent and right-aligns the group, so the panel hugs the right
     * edge. The starting background matches the Item branch of applyEntry.
     */
    init {
        setFillParent(true)
        val textCol = Table().apply {
            left().top()
            add(titleLabel).left().row()
            add(subLabel).left().row()
        }
        viewTable.left().top()
        viewTable.add(itemIcon).size(22f, 22f).padLeft(6f).padTop(10f).padRight(6f)
        viewTable.add(textCol).left().padTop(6f)
        viewTable.setBackground(DrawUtils.generateDrawableColor(Color(0.12f, 0.20f, 0.55f, 1f)))
        viewTable.setFillParent(true)
        viewTable.pack()
        group.addActor(viewTable)
        right().add(group)
        pack()
    }

    // ---------- ПУБЛИЧНЫЕ МЕТОДЫ ----------
    fun setItemWindow(typeItem: String) { queue.add(Entry.Item(typeItem)) }
    fun setExpWindow(branchId: Int, amount: Int) { queue.add(Entry.Exp(branchId, amount)) }
    fun setAchievementWindow(name: String) { queue.add(Entry.Achievement(name)) }
    fun setInfoWindow(text: String) { queue.add(Entry.Info(text)) }
    fun setStashSpawnWindow(text: String) { queue.add(Entry.StashSpawn(text)) }
    fun setStashFoundWindow(text: String) { queue.add(Entry.StashFound(text)) }
    fun setStashExpiredWindow(text: String) { queue.add(Entry.StashExpired(text)) }
    fun setRepaWindow(amount: Int) { queue.add(Entry.Repa(amount)) }
    fun setBarBountyQuestWindow(subtitle: String) { queue.add(Entry.BarBountyQuest(subtitle)) }

    // ---------- АНИМАЦИЯ/ЛОГИКА ----------
    override fun act(delta: Float) {
        // When a state finishes, its branch falls through to the final super.act without moving
        // viewTable, so that frame keeps the previous x.
        when (state) {
            is State.WaitForShowing -> {
                // Keeps the idle panel parked off to the right, so each new notice starts fully
                // out of view.
                viewTable.x = WIDTH_MOVEMENT_SPACE
                if (queue.isEmpty()) { super.act(delta); return }
                // applyEntry also accepts null, which covers a poll that finds the queue empty.
                current = queue.poll()
                applyEntry(current)
                stateTime = 0f
                state = State.BeginShowing
            }

            is State.BeginShowing -> {
                stateTime += delta * SPEED
                if (stateTime > ANIMATION_TIME) {
                    stateTime = 0f
                    state = State.Show
                } else {
                    // Linear slide in: with stateTime 0.55 of 1.1, x = 150 - 0.5 * 150 = 75.
                    viewTable.x = WIDTH_MOVEMENT_SPACE - (stateTime / ANIMATION_TIME) * WIDTH_MOVEMENT_SPACE
                    super.act(delta); return
                }
            }

            is State.Show -> {
                stateTime += delta * SPEED
                // The hold lasts 3 s for most notices and 5.5 s for stash notices, as chosen in
                // applyEntry.
                if (stateTime > currentShowTime) {
                    stateTime = 0f
                    state = State.EndShowing
                } else {
                    viewTable.x = 0f
                    super.act(delta); return
                }
            }

            is State.EndShowing -> {
                stateTime += delta * SPEED
                if (stateTime > ANIMATION_TIME) {
                    stateTime = 0f
                    // Clearing current and returning to WaitForShowing lets the next frame pick up
                    // the following queued entry.
                    current = null
                    state = State.WaitForShowing
                } else {
                    // Mirror of the slide in: stateTime 0.275 gives x = 0.25 * 150 = 37.5, moving
                    // right until the panel is off screen.
                    viewTable.x = (stateTime / ANIMATION_TIME) * WIDTH_MOVEMENT_SPACE
                    super.act(delta); return
                }
            }
        }
        super.act(delta)
    }

    // тайники показываем дольше остальных сообщений
    private fun applyEntry(e: Entry?) {
        // Runs before the texts are set, so the hold time always matches the entry being shown.
        currentShowTime = when (e) {
            is Entry.StashSpawn, is Entry.StashFound, is Entry.StashExpired -> STASH_SHOW_TIME
            else -> DEFAULT_SHOW_TIME
        }

        when (e) {
            is Entry.Item -> {
                // Every branch resets icon visibility, both labels and the background, because the
                // widgets are shared and would otherwise keep the previous notice's look.
                itemIcon.isVisible = true
                itemIcon.drawable = ItemsRepo.getImage(e.typeItem).drawable
                titleLabel.setText("Добавлен")
                subLabel.setText("предмет")
                viewTable.setBackground(DrawUtils.generateDrawableColor(Color(0.12f, 0.20f, 0.55f, 1f)))
            }

            is Entry.Exp -> {
                itemIcon.isVisible = false
                // Only branch ids 0, 1 and 2 have their own names; any other id gets the generic
                // word.
                val branchName = when (e.branchId) {
                    0 -> "боя"; 1 -> "выживания"; 2 -> "поддержки"; else -> "опыта"
                }
                titleLabel.setText("Получено ${e.amount}")
                subLabel.setText("опыта $branchName")
                viewTable.setBackground(DrawUtils.generateDrawableColor(Color(0.08f, 0.30f, 0.10f, 1f)))
            }

            is Entry.Achievement -> {
                itemIcon.isVisible = false
                titleLabel.setText("Получено")
                subLabel.setText("достижение: ${e.name}")
                viewTable.setBackground(DrawUtils.generateDrawableColor(Color(0.35f, 0.22f, 0.05f, 1f)))
                // Only achievements, info, stash events and bar quests play the PDA sound; items,
                // experience and reputation are silent.
                Sounds.playPdaNotification(0.9f)
            }

            is Entry.Info -> {
                itemIcon.isVisible = false
                titleLabel.setText(e.text)
                subLabel.setText("")
                viewTable.setBackground(DrawUtils.generateDrawableColor(Color(0.10f, 0.45f, 0.12f, 1f)))
                Sounds.playPdaNotification(0.9f)
            }

            is Entry.StashSpawn -> {
                itemIcon.isVisible = false
                titleLabel.setText("Тайник")
                subLabel.setText(e.text)
                viewTable.setBackground(DrawUtils.generateDrawableColor(Color(0.40f, 0.16f, 0.56f, 1f)))
                Sounds.playPdaNotification(1.0f)
            }

            is Entry.StashFound -> {
                itemIcon.isVisible = false
                titleLabel.setText("Тайник")
                subLabel.setText(e.text)
                viewTable.setBackground(DrawUtils.generateDrawableColor(Color(0.40f, 0.16f, 0.56f, 1f)))
                Sounds.playPdaNotification(1.0f)
            }

            is Entry.StashExpired -> {
                itemIcon.isVisible = false
                titleLabel.setText("Тайник")
                subLabel.setText(e.text)
                viewTable.setBackground(DrawUtils.generateDrawableColor(Color(0.40f, 0.16f, 0.56f, 1f)))
                Sounds.playPdaNotification(1.0f)
            }

            is Entry.Repa -> {
                itemIcon.isVisible = false
                titleLabel.setText("Репутация +${e.amount}")
                subLabel.setText("бармена")
                viewTable.setBackground(DrawUtils.generateDrawableColor(Color(0.42f, 0.06f, 0.08f, 1f)))
            }

            is Entry.BarBountyQuest -> {
                itemIcon.isVisible = false
                titleLabel.setText("Получено задание")
                // A blank subtitle is replaced by a default line, so the second row is never left
                // empty.
                subLabel.setText(e.subtitle.ifBlank { "Помощь бару" })
                viewTable.setBackground(DrawUtils.generateDrawableColor(Color(0.52f, 0.26f, 0.04f, 1f)))
                Sounds.playPdaNotification(0.85f)
            }

            // Reached only when poll returned null; the panel then slides an unchanged view.
            null -> {}
        }
    }

    /**
     * Singleton objects, so each `is` check in act() is really an identity match.
     */
    private sealed class State {
        object WaitForShowing : State()
        object BeginShowing   : State()
        object Show           : State()
        object EndShowing     : State()
    }

    /**
     * Текст с чёрной обводкой: четыре смещённые на пиксель копии под основным текстом.
     */
    private class OutlinedLabel(text: String, skin: Skin) : Label(text, skin) {
        private val outline = Color(0f, 0f, 0f, 1f)
        /**
         * Reused on every draw so no Color is allocated per frame.
         */
        private val tmp = Color()          // временное хранение исходного цвета

        /**
         * The cast makes the call resolve to Label's CharSequence overload; without it this String
         * overload would call itself forever.
         */
        fun setText(v: String) {
            setText(v as CharSequence)
        }

        override fun draw(batch: Batch, parentAlpha: Float) {
            val ox = x
            val oy = y

            // 1) обводка чёрным
            tmp.set(color)
            color = outline

            setPosition(ox - 1f, oy); super.draw(batch, parentAlpha)
            setPosition(ox + 1f, oy); super.draw(batch, parentAlpha)
            setPosition(ox, oy - 1f); super.draw(batch, parentAlpha)
            setPosition(ox, oy + 1f); super.draw(batch, parentAlpha)

            // 2) сам текст поверх обводки
            color = tmp
            // Restores the true position so layout and input see the label where it was placed,
            // not at the last outline offset.
            x = ox; y = oy
            super.draw(batch, parentAlpha)
        }
    }

    companion object {
        /**
         * With SPEED at 1, all these times are in seconds of frame delta.
         */
        private const val DEFAULT_SHOW_TIME = 3f
        private const val STASH_SHOW_TIME   = 5.5f       // тайниковые подсказки показываем дольше

        private const val ANIMATION_TIME = 1.1f
        private const val WIDTH_MOVEMENT_SPACE = 150f
        private const val SPEED = 1f
    }
}
