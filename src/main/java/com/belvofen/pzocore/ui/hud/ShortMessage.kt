/*
 * Shows short messages one at a time in the screen centre, each with a dark outline. pushMessage
 * adds a message to a FIFO queue and plays a notification sound. act counts elapsed time and,
 * every SHOW_TIME seconds, shows the next queued message or blanks the text. The main label and
 * its four outline copies must always hold the same text. clearAll resets this state so the next
 * message appears at once.
 */
package com.belvofen.pzocore.ui.hud

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.belvofen.pzocore.utils.Sounds
import java.util.LinkedList

class ShortMessage(skin: Skin) : Table(skin) {

    /**
     * Starts at SHOW_TIME so that the first act after a push shows the message without waiting.
     */
    private var stateTime = SHOW_TIME
    private val textMain = Label("", skin)

    // Контур (4 копии тёмной надписи)
    private val outline1 = Label("", skin)
    private val outline2 = Label("", skin)
    private val outline3 = Label("", skin)
    private val outline4 = Label("", skin)

    private val queue = LinkedList<Message>()

    data class Message(val text: String, val color: Color)
    companion object {
        const val SHOW_TIME = 6f
    }

    init {
        setFillParent(true)

        outline1.setColor(Color(0f, 0f, 0f, 0.85f))
        outline2.setColor(Color(0f, 0f, 0f, 0.85f))
        outline3.setColor(Color(0f, 0f, 0f, 0.85f))
        outline4.setColor(Color(0f, 0f, 0f, 0.85f))

        // Смещённая копия надписи для контура
        fun padded(l: Label, dx: Float, dy: Float): Container<Label> = Container(l).padLeft(dx).padBottom(dy)

        val stack = Stack()
        // The four copies are shifted by one unit left, right, down and up, so the dark text shows
        // around the edges of the main glyphs.
        stack.add(padded(outline1, -1f, 0f))
        stack.add(padded(outline2, 1f, 0f))
        stack.add(padded(outline3, 0f, -1f))
        stack.add(padded(outline4, 0f, 1f))
        stack.add(textMain) // основной текст поверх

        add(stack).center()
    }

    override fun act(delta: Float) {
        super.act(delta)
        // Example: a message is shown for 6 seconds. When the queue is empty, the text is blanked
        // and the timer restarts from zero. A message pushed 1 second later then waits 5 seconds
        // before it appears.
        stateTime += delta
        if (stateTime < SHOW_TIME) return

        stateTime = 0f

        if (queue.isNotEmpty()) {
            val (t, color) = queue.poll() ?: return
            textMain.setText(t)
            textMain.setColor(color)
            // обновляем контурные тексты
            outline1.setText(t)
            outline2.setText(t)
            outline3.setText(t)
            outline4.setText(t)
        } else {
            textMain.setText("")
            outline1.setText("")
            outline2.setText("")
            outline3.setText("")
            outline4.setText("")
        }
    }

    /**
     * The sound plays on each push, even when the message has to wait behind others in the queue.
     */
    fun pushMessage(text: String, color: Color = Color.RED) {
        queue.add(Message(text, color))
        Sounds.playPdaNotification(0.85f)
    }

    fun clearAll() {
        queue.clear()
        // Setting the timer to SHOW_TIME makes the next act show any newly pushed message at once.
        stateTime = SHOW_TIME
        textMain.setText("")
        outline1.setText("")
        outline2.setText("")
        outline3.setText("")
        outline4.setText("")
    }
}
