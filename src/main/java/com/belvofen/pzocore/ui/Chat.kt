/*
 * Draws a chat overlay as a full-screen scene2d Table that switches between a collapsed feed and a
 * writing mode with a framed feed, text field and ok button. onOffChat switches modes by clearing
 * and rebuilding the children each time. sendMessage cleans the typed text with sanitizeChat,
 * passes it to onSendMessage, then always switches mode. addMessage appends a nickname and text
 * row, keeps the newest 20 rows and scrolls to the bottom on the next frame. act hides the message
 * list 5 seconds after the last message while not writing, and syncFeedScrollVisible derives the
 * feed's visibility from onWriting and the list.
 */
package com.belvofen.pzocore.ui

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzocore.utils.MobileTextInputFix
import com.belvofen.pzocore.utils.NicknameColors

/**
 * onWriteMessage runs each time writing mode opens, and onSendMessage receives only text that has
 * already been cleaned.
 */
class Chat(skin: Skin, val onWriteMessage: () -> Unit, val onSendMessage: (String) -> Unit
): Table(skin) {
    /**
     * This flag is true while the input row is shown, and sendMessage, act and
     * syncFeedScrollVisible all read it.
     */
    var onWriting = false
    /**
     * A value of 0 means no message has arrived yet, so act never hides the list before the first
     * addMessage.
     */
    private var lastMsgMs = 0L
    private val hideAfterMs = 5000L
    private val maxMessages = 20

    var textFieldChat = TextField("", skin).apply {
        // This limit matches the default limit in sanitizeChat.
        maxLength = 60
        messageText = ""
        setOnlyFontChars(false)
        setTextFieldListener { _, _ ->
            if (MobileTextInputFix.isMobileOs()) {
                // On mobile, each edit requests a frame so the typed text appears even when
                // rendering is not continuous.
                Gdx.graphics.requestRendering()
            }
        }
    }

    /** Кнопка «ok» отправляет сообщение через [ClickListener.clicked]. */
    private var ok =  TextButton("ok", skin).apply {
        pad(0f, 10f,  0f, 10f)
        addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                sendMessage()
                super.clicked(event, x, y)
            }
        })
    }

    private val editTextGroup =  Table().apply {
        add(textFieldChat).width(250f)
        add(ok)
        row()
    }

    /** Убирает управляющие и невидимые символы, схлопывает пробелы и обрезает текст до [limit]. */
    private fun sanitizeChat(text: String, limit: Int = 60): String {
        val out = StringBuilder(text.length)
        var lastWasSpace = false
        for (ch in text) {
            when {
                ch == '\n' || ch == '\r' || ch == '\t' -> {
                    if (!lastWasSpace && out.isNotEmpty()) {
                        out.append(' ')
                        lastWasSpace = true
                    }
                }
                // Newline, return and tab are matched first and become spaces, while every other
                // control character and DEL is dropped without adding a space.
                ch.code < 32 || ch.code == 127 -> { }
                ch == '\u00A0' -> {
                    if (!lastWasSpace && out.isNotEmpty()) {
                        out.append(' ')
                        lastWasSpace = true
                    }
                }
                ch == '\uFEFF' || ch == '\u200B' || ch == '\u200C' || ch == '\u200D' ||
                        ch == '\u2060' || ch == '\u00AD' -> { }
                ch == ' ' -> {
                    if (!lastWasSpace && out.isNotEmpty()) {
                        out.append(' ')
                        lastWasSpace = true
                    }
                }
                else -> {
                    lastWasSpace = false
                    out.append(ch)
                    // Only visible characters trigger this check, so runs of whitespace never end
                    // the loop.
                    if (out.length >= limit) break
                }
            }
        }
        return out.toString().trim()
    }

    /** Лента видна во время ввода или если есть видимые сообщения. */
    private fun syncFeedScrollVisible() {
        feedScroll.isVisible = onWriting || (messageList.isVisible && messageList.children.size > 0)
    }

    fun sendMessage() {
        if(onWriting) {
            val raw = textFieldChat.text
            val safe = sanitizeChat(raw)
            // Text that is empty or a single character after cleaning is silently not sent.
            if (safe.length > 1) onSendMessage(safe)
        }

        // This call runs even when nothing is sent, so from collapsed mode a click opens the
        // input, and from writing mode it closes it.
        onOffChat()
    }

    fun addMessage(name: String, message: String){
        // Setting this timestamp restarts the 5-second hide timer in act.
        lastMsgMs = System.currentTimeMillis()
        messageList.isVisible = true
        val safe = sanitizeChat(message)
        val newName = Label("$name: ", skin).apply {
            color = NicknameColors.color(name)
            setFontScale(0.9f)
        }
        /** Ширина тела сообщения, чтобы ник слева оставался виден. */
        val msgWidth = 320f - 70f
        val newMessage = Label(safe, skin).apply {
            setFontScale(0.9f)
            setWrap(true)
        }

        val row = Table().apply {
            add(newName).top().left()
            add(newMessage).width(msgWidth).top().left()
            row()
        }
        messageList.add(row).left().width(320f).padBottom(2f)
        messageList.row()
        // Each message adds one child row, so the 21st message drops the oldest row; the other 20
        // are re-added with the same cell settings because clearChildren also discards the cells.
        if (messageList.children.size > maxMessages) {
            val kept = messageList.children.toList().takeLast(maxMessages)
            messageList.clearChildren()
            for (actor in kept) {
                messageList.add(actor).left().width(320f).padBottom(2f)
                messageList.row()
            }
        }
        messageList.invalidateHierarchy()
        // Deferred to the next frame so that layout has measured the new row before scrolling;
        // scrollPercentY 1 means the bottom.
        Gdx.app.postRunnable {
            feedScroll.validate()
            feedScroll.scrollPercentY = 1f
        }
        syncFeedScrollVisible()
    }


    fun onOffChat(){
        // These values match the ones used in init, so rebuilding keeps the same position.
        val leftPad = if (isMobileGame) 280f else 12f
        val topPad = if (isMobileGame) CHAT_PAD_TOP_MOBILE else CHAT_PAD_TOP
        val hCollapsed = if (isMobileGame) CHAT_FEED_HEIGHT_MOBILE else CHAT_FEED_HEIGHT_DESKTOP
        val hOpen = if (isMobileGame) CHAT_FEED_HEIGHT_OPEN_MOBILE else CHAT_FEED_HEIGHT_OPEN_DESKTOP
        // Closing branch: it clears the input and returns to a bare feed at the collapsed height.
        if (onWriting){
            textFieldChat.text = ""
            onWriting = false
            // Empties the writing layout so that feedScroll is added back to this table alone.
            windowTable.clearChildren()
            clearChildren()
            padTop(topPad).padLeft(leftPad)
            feedScroll.setScrollingDisabled(true, false)
            add(feedScroll).width(380f).height(hCollapsed).top().left()
            textFieldChat.onscreenKeyboard.show(false)
            // The keyboard is hidden and the inputs disabled, so typing and clicks do nothing
            // while collapsed.
            textFieldChat.isDisabled = true
            ok.isDisabled = true
            Gdx.app.postRunnable {
                feedScroll.validate()
                feedScroll.scrollPercentY = 1f
            }
            syncFeedScrollVisible()
        } else {
            onWriting = true
            // The list is forced visible so that messages hidden by the timeout show again while
            // typing.
            messageList.isVisible = true
            clearChildren()
            padTop(topPad).padLeft(leftPad)
            val frame = Table().apply {
                background = DrawUtils.generateDrawableColor(BORDER_COLOR)
                pad(2f)
            }
            windowTable.clearChildren()
            windowTable.add(feedScroll).width(380f).height(hOpen).growX().top().left()
            windowTable.row()
            windowTable.add(editTextGroup).left().padTop(6f)
            frame.add(windowTable)
            add(frame).left().top()
            feedScroll.setScrollingDisabled(true, false)
            Gdx.app.postRunnable {
                feedScroll.validate()
                feedScroll.scrollPercentY = 1f
            }

            textFieldChat.onscreenKeyboard.show(true)
            textFieldChat.isDisabled = false
            ok.isDisabled = false
            // Focus is set only when the chat is attached to a stage.
            stage?.setKeyboardFocus(textFieldChat)
            onWriteMessage()
            syncFeedScrollVisible()
        }
        invalidate()
    }

    /** Таймаут только визуально: [messageList.isVisible], модель постоянна. */
    override fun act(delta: Float) {
        super.act(delta)
        if (!onWriting && messageList.isVisible && lastMsgMs != 0L) {
            if (System.currentTimeMillis() - lastMsgMs > hideAfterMs) {
                messageList.isVisible = false
                syncFeedScrollVisible()
            }
        }
    }

    /** Список сообщений лога. */
    private val messageList = Table().apply {
        left().top()
    }

    /**
     * This table is filled only in writing mode, where it holds the feed above the input row.
     */
    private val windowTable = Table().apply {
        background = DrawUtils.generateDrawableColor(WINDOW_BG)
        pad(WINDOW_PAD)
    }

    /** Лента чата фиксированной высоты; [setScrollingDisabled(true,false)] — только по вертикали. */
    private val feedScroll = ScrollPane(messageList, skin).apply {
        setFadeScrollBars(false)
        setScrollingDisabled(true, false)
        setOverscroll(false, false)
        // Places the vertical scroll bar on the right.
        setScrollBarPositions(false, true)
    }

    /** На Android/iOS лог смещается правее и лента ниже. */
    private val isMobileGame =
        Gdx.app.type == Application.ApplicationType.Android
                || Gdx.app.type == Application.ApplicationType.iOS

    /**
     * Property initializers run top to bottom, so this block must stay below messageList,
     * feedScroll and isMobileGame, which it reads.
     */
    init {
        // With childrenOnly, the full-screen table does not take touches outside its children.
        touchable = Touchable.childrenOnly
        setFillParent(true)
        left().top()
        val leftPad = if (isMobileGame) 280f else 12f
        val topPad = if (isMobileGame) CHAT_PAD_TOP_MOBILE else CHAT_PAD_TOP
        padTop(topPad).padLeft(leftPad)
        val initialChatHeight = if (isMobileGame) CHAT_FEED_HEIGHT_MOBILE else CHAT_FEED_HEIGHT_DESKTOP
        add(feedScroll).width(380f).height(initialChatHeight).top().left()
        syncFeedScrollVisible()
    }

    companion object {
        private const val CHAT_PAD_TOP = 118f
        /**
         * The top padding is the same on mobile and desktop.
         */
        private const val CHAT_PAD_TOP_MOBILE = 118f
        /** Высота ленты в свёрнутом виде. */
        private const val CHAT_FEED_HEIGHT_DESKTOP = 120f
        /**
         * These collapsed and open heights are passed to onOffChat and init.
         */
        private const val CHAT_FEED_HEIGHT_MOBILE = 112f
        private const val CHAT_FEED_HEIGHT_OPEN_DESKTOP = 168f
        private const val CHAT_FEED_HEIGHT_OPEN_MOBILE = 140f
        private const val WINDOW_PAD = 10f
        /** Тёмная подложка рамки при вводе. */
        private val WINDOW_BG = Color(0.06f, 0.06f, 0.08f, 0.94f)
        /** Рамка по периметру окна чата. */
        private val BORDER_COLOR = Color(0.35f, 0.38f, 0.32f, 0.98f)
    }
}
