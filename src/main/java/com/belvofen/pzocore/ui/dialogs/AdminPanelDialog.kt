/*
 * Builds a modal scene2d admin window and a separate item-picker window, and turns each button
 * press into an AdminPanelRequestBin sent over gameState.connection. Each button picks an integer
 * op code, and the target is always the trimmed text of the shared nick field. Replies come back
 * in a callback and are routed through gameState.contextCall before they touch labels or the hud.
 * Both windows are built once in init and reused: show() attaches, sizes and centres them and
 * requests the online count, while hide() detaches them. The picker stores the chosen code in
 * selectedItemCode, which the item-grant button reads later.
 */
package com.belvofen.pzocore.ui.dialogs

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.scenes.scene2d.ui.Window
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzocore.ui.hud.Hud
import com.belvofen.pzoprotocol.AdminPanelRequestBin
import com.belvofen.pzoprotocol.AdminPanelResponseBin

/**
 * Админка: онлайн, бан и выдача предметов, рублей, аномалитов и опыта.
 */
class AdminPanelDialog(
    private val gameState: GameState,
    private val skin: Skin,
    private val hud: Hud,
) {
    /**
     * This size lasts only until the first show(), which resizes the window on every call: 720x520
     * for the full panel and 520x320 in ban-only mode.
     */
    private val window = Window("Админ-панель", skin).apply {
        isModal = true
        setSize(720f, 520f)
    }

    /** Крупно «Онлайн: N» — число, полученное от сервера. */
    private val onlineHeadLabel = Label("Онлайн: …", skin).apply {
        setFontScale(1.18f)
        color = Color(0.58f, 0.9f, 0.68f, 1f)
    }
    private val onlineHintLabel = Label("персонажей с активным подключением", skin).apply {
        setFontScale(0.66f)
        color = Color(0.48f, 0.52f, 0.48f, 0.92f)
    }

    /**
     * Its trimmed text is the target of every op, so an empty field is sent as an empty string.
     */
    private val nickField = TextField("", skin).apply {
        messageText = "Ник цели (пусто = себе)"
        setMaxLength(20)
    }

    /**
     * Parsed with toIntOrNull only when the ban button is clicked; its label states that 0 means
     * permanent.
     */
    private val banHoursField = TextField("24", skin)
    private val banReasonField = TextField("", skin).apply { messageText = "Причина бана" }

    /**
     * An unparsable value becomes 1 and anything below 1 is raised to 1, so "0" or "-5" grants a
     * single item.
     */
    private val itemCountField = TextField("1", skin)

    private val selectedItemLabel = Label("Предмет: не выбран", skin).apply {
        wrap = true
        setAlignment(com.badlogic.gdx.utils.Align.left)
    }

    /**
     * Null until a cell in the picker grid is clicked, and never reset afterwards, so the last
     * choice carries over across hide() and show().
     */
    private var selectedItemCode: String? = null

    /**
     * Default amounts only: the money, anomalite and experience buttons parse these at click time
     * and send 0 when the text is not a whole number.
     */
    private val moneyField = TextField("1000", skin)
    private val donatField = TextField("100", skin)
    private val expCombatField = TextField("500", skin)
    private val expSurvField = TextField("500", skin)
    private val expSupField = TextField("500", skin)

    /**
     * A separate top-level window on the same stage; while the main window is shown, this one is
     * hidden rather than removed.
     */
    private val pickerWindow = Window("Выбор предмета", skin).apply {
        isModal = true
        setSize(640f, 420f)
    }

    private val pickerFilter = TextField("", skin).apply {
        messageText = "Фильтр по id…"
    }

    /**
     * Assigned in buildPicker() before its first rebuildPickerGrid() call; reading it earlier
     * would throw.
     */
    private lateinit var pickerScroll: ScrollPane

    /** Всё, кроме бана; скрывается в режиме «только бан». */
    private val nonBanSection = Table(skin)

    /**
     * buildPicker() must run before anything calls rebuildPickerGrid(), because it assigns
     * pickerScroll.
     */
    init {
        buildMainContent()
        buildPicker()
    }

    /**
     * The main window stops being modal while the picker is open, so its modality does not hold
     * back input meant for the picker. Each time it opens, the filter is cleared and the grid is
     * rebuilt unfiltered.
     */
    private fun openItemPicker() {
        window.isModal = false
        pickerFilter.text = ""
        rebuildPickerGrid("")
        pickerWindow.isVisible = true
        pickerWindow.toFront()
    }

    /**
     * Restores modality and raises the main window again. Used by the picker's close button and
     * after an item cell is clicked.
     */
    private fun closeItemPicker() {
        pickerWindow.isVisible = false
        window.isModal = true
        window.toFront()
    }

    private fun buildMainContent() {
        // Starts with an empty placeholder Table; the real content arrives through setWidget(root)
        // at the end of this method.
        val scroll = ScrollPane(Table(skin), skin).apply {
            fadeScrollBars = false
            setScrollingDisabled(false, false)
        }
        val root = Table(skin).apply {
            pad(8f)
        }

        val onlineBox = Table(skin).apply {
            left()
        }
        onlineBox.add(onlineHeadLabel).left().row()
        onlineBox.add(onlineHintLabel).left().padTop(2f)
        root.add(onlineBox).fillX().padBottom(12f).row()

        root.add(Label("Цель:", skin)).left().row()
        root.add(nickField).fillX().padBottom(6f).row()

        root.add(Label("— Бан —", skin)).left().padTop(4f).row()
        val banRow = Table(skin)
        banRow.add(Label("Часов (0=навсегда):", skin)).left()
        banRow.add(banHoursField).width(80f).padLeft(6f)
        banRow.add(Label("Причина:", skin)).padLeft(12f)
        banRow.add(banReasonField).fillX().expandX().padLeft(6f)
        root.add(banRow).fillX().padBottom(4f).row()
        root.add(TextButton("Забанить", skin).apply {
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    // An empty or non-numeric hours value is rejected and nothing is sent.
                    val hours = banHoursField.text.trim().toIntOrNull()
                    if (hours == null) {
                        toast("Укажите число часов")
                        return
                    }
                    // Op 0 bans: the untrimmed reason goes in the string slot and the hours in the
                    // amount slot. Every sendOp call in this dialog passes 0 as extra.
                    sendOp(
                        0,
                        nickField.text.trim(),
                        banReasonField.text,
                        hours,
                        0,
                    )
                }
            })
        }).left().padBottom(8f).row()

        nonBanSection.top().left()
        nonBanSection.add(Label("— Разбан —", skin)).left().row()
        nonBanSection.add(TextButton("Снять бан (ник в поле «Цель»)", skin).apply {
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    // Op 1 lifts a ban, so only the target matters and the string and amount slots
                    // are left empty and 0.
                    sendOp(1, nickField.text.trim(), "", 0, 0)
                }
            })
        }).left().padBottom(8f).row()

        nonBanSection.add(Label("— Предмет —", skin)).left().row()
        nonBanSection.add(selectedItemLabel).fillX().padBottom(4f).row()
        val itemBtnRow = Table(skin)
        itemBtnRow.add(TextButton("Выбрать предмет…", skin).apply {
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    openItemPicker()
                }
            })
        }).left()
        itemBtnRow.add(Label("Кол-во:", skin)).padLeft(12f)
        itemBtnRow.add(itemCountField).width(72f).padLeft(4f)
        nonBanSection.add(itemBtnRow).left().padBottom(4f).row()
        nonBanSection.add(TextButton("Выдать предмет", skin).apply {
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    // Copying the field into a local lets the null-or-blank check smart-cast it to
                    // a non-null String for the call below.
                    val code = selectedItemCode
                    if (code.isNullOrBlank()) {
                        toast("Выберите предмет")
                        return
                    }
                    val cnt = itemCountField.text.toIntOrNull()?.coerceAtLeast(1) ?: 1
                    // Op 2 puts the item code in the string slot and the count in the amount slot.
                    sendOp(2, nickField.text.trim(), code, cnt, 0)
                }
            })
        }).left().padBottom(8f).row()

        nonBanSection.add(Label("— Рубли —", skin)).left().row()
        val moneyRow = Table(skin)
        moneyRow.add(moneyField).width(120f).left()
        moneyRow.add(TextButton("Выдать рубли", skin).apply {
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    // No lower bound here, unlike the item count: "abc" sends 0 and a negative
                    // number is passed unchanged with op 3.
                    val v = moneyField.text.toIntOrNull() ?: 0
                    sendOp(3, nickField.text.trim(), "", v, 0)
                }
            })
        }).padLeft(8f).left()
        nonBanSection.add(moneyRow).left().padBottom(6f).row()

        nonBanSection.add(Label("— Аномалиты —", skin)).left().row()
        val donRow = Table(skin)
        donRow.add(donatField).width(120f).left()
        donRow.add(TextButton("Выдать аномалиты", skin).apply {
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    // Op 4, with the same parsing as rubles: the toIntOrNull result, or 0.
                    val v = donatField.text.toIntOrNull() ?: 0
                    sendOp(4, nickField.text.trim(), "", v, 0)
                }
            })
        }).padLeft(8f).left()
        nonBanSection.add(donRow).left().padBottom(6f).row()

        nonBanSection.add(Label("— Опыт (ветки) —", skin)).left().row()
        // Each call captures its own field and op, so the three rows send ops 5, 6 and 7 with the
        // amount read from their own field at click time. padBottom lets the last row end without
        // spacing.
        fun expRow(label: String, field: TextField, op: Int, padBottom: Float) {
            val e = Table(skin)
            e.add(Label("$label:", skin))
            e.add(field).width(90f).padLeft(4f)
            e.add(TextButton("OK", skin).apply {
                addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent?, x: Float, y: Float) {
                        sendOp(
                            op,
                            nickField.text.trim(),
                            "",
                            field.text.toIntOrNull() ?: 0,
                            0,
                        )
                    }
                })
            }).padLeft(6f)
            nonBanSection.add(e).left().padBottom(padBottom).row()
        }
        expRow("Бой", expCombatField, 5, 4f)
        expRow("Выживание", expSurvField, 6, 4f)
        expRow("Поддержка", expSupField, 7, 0f)

        root.add(nonBanSection).fillX().row()

        scroll.setWidget(root)
        window.add(scroll).expand().fill().pad(4f)
        window.row()
        window.add(TextButton("Закрыть", skin).apply {
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    // hide() removes both windows from the stage; show() adds them back because it
                    // checks parent for null.
                    hide()
                }
            })
        }).pad(6f)
    }

    private fun buildPicker() {
        // Starts with a placeholder Table; every rebuildPickerGrid() call replaces the whole
        // widget.
        pickerScroll = ScrollPane(Table(skin), skin).apply { fadeScrollBars = false }
        pickerWindow.add(pickerFilter).fillX().pad(6f).row()
        pickerWindow.add(pickerScroll).expand().fill().pad(4f).row()
        pickerWindow.add(TextButton("Закрыть", skin).apply {
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    closeItemPicker()
                }
            })
        }).pad(6f)
        // The grid is rebuilt from scratch using the field's full current text on every key event
        // the field reports.
        pickerFilter.setTextFieldListener(object : TextField.TextFieldListener {
            override fun keyTyped(textField: TextField, c: Char) {
                rebuildPickerGrid(textField.text)
            }
        })
        // The initial fill gives the picker content before its first opening; openItemPicker()
        // rebuilds it again anyway.
        rebuildPickerGrid("")
    }

    private fun rebuildPickerGrid(filter: String) {
        val f = filter.trim()
        // A code matches if it contains the filter as a substring, ignoring case, and a filter
        // that is empty after trimming keeps every code. Only the first 300 sorted matches are
        // kept, so a filter matching 450 codes shows 300.
        val codes = ItemsRepo.allItemCodesSorted().filter { c ->
            f.isEmpty() || c.contains(f, ignoreCase = true)
        }.take(300)
        val grid = Table(skin)
        if (codes.isEmpty()) {
            // Shown both when the repository returns no codes and when nothing matches the filter.
            grid.add(Label("Нет предметов (каталог не загружен или фильтр пуст).", skin)).pad(12f)
            pickerScroll.widget = grid
            return
        }
        // col cycles 0 to 5, and each time it returns to 0 a new row Table is appended to grid.
        // For example, 13 codes give rows of 6, 6 and 1.
        var col = 0
        val cols = 6
        // This first Table is never added, because the first loop pass (col is 0) replaces it.
        var rowT = Table(skin)
        for (code in codes) {
            if (col == 0) {
                rowT = Table(skin)
                grid.add(rowT).row()
            }
            val img = ItemsRepo.getImage(code).apply { setSize(40f, 40f) }
            val cell = Table(skin)
            cell.add(img).size(40f, 40f).pad(2f)
            // The listener sits on the wrapping cell, so clicks on the image reach it as the event
            // propagates up to ancestors.
            cell.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    // Each lambda captures its own loop value of code, so every cell selects its
                    // own item.
                    selectedItemCode = code
                    selectedItemLabel.setText("Предмет: $code")
                    selectedItemLabel.color = Color(0.75f, 0.95f, 0.75f, 1f)
                    closeItemPicker()
                }
            })
            rowT.add(cell).size(48f, 48f).pad(2f)
            col = (col + 1) % cols
        }
        pickerScroll.widget = grid
    }

    private fun refreshOnlineCount() {
        onlineHeadLabel.setText("Онлайн: …")
        // Op 9 requests the count, and the reply message is parsed as an integer. An ok reply that
        // is not numeric shows 0, and a non-ok or wrong-type reply shows a dash.
        gameState.connection.request(AdminPanelRequestBin(9, "", "", 0, 0)) { resp ->
            gameState.contextCall {
                if (resp is AdminPanelResponseBin && resp.ok) {
                    val n = resp.message.toIntOrNull() ?: 0
                    onlineHeadLabel.setText("Онлайн: $n")
                } else {
                    onlineHeadLabel.setText("Онлайн: —")
                }
            }
        }
    }

    private fun sendOp(op: Int, target: String, str: String, amount: Int, extra: Int) {
        // Every reply goes to the hud: the message as is on success, with an error prefix on
        // failure, or a fixed failure text when the response is not an AdminPanelResponseBin.
        gameState.connection.request(AdminPanelRequestBin(op, target, str, amount, extra)) { resp ->
            gameState.contextCall {
                if (resp !is AdminPanelResponseBin) {
                    hud.showMessage("Сбой ответа сервера (админ-панель)")
                    return@contextCall
                }
                val msg = resp.message
                if (resp.ok) {
                    hud.showMessage(msg)
                } else {
                    hud.showMessage("Ошибка: $msg")
                }
            }
        }
    }

    private fun toast(text: String) {
        // Uses the same contextCall route as network replies, so local validation messages and
        // server replies reach the hud the same way.
        gameState.contextCall { hud.showMessage(text) }
    }

    fun show(stage: Stage) {
        val hero = gameState.hero
        // Looks up the hero's player object by playerId. If there is no hero or the object is not
        // a Player, the name counts as empty and the full panel is shown.
        val player = hero?.let { gameState.remoteObjectProcessor.getObject(it.playerId) as? Player }
        // Этому нику доступен только бан
        val banOnly = (player?.name ?: "").equals("Warden", ignoreCase = true)

        // Ban-only mode is decided again on every show(), so the panel follows any change of the
        // current player between openings.
        nonBanSection.isVisible = !banOnly
        window.titleLabel.setText(if (banOnly) "Модерация (только бан)" else "Админ-панель")
        if (banOnly) {
            window.setSize(520f, 320f)
        } else {
            window.setSize(720f, 520f)
        }

        // The parent checks make repeated show() calls add each window only once; later calls only
        // reposition them.
        if (window.parent == null) {
            stage.addActor(window)
        }
        if (pickerWindow.parent == null) {
            stage.addActor(pickerWindow)
        }
        pickerWindow.isVisible = false
        window.isModal = true
        // Centres using the size set just above: a 1280x720 stage with a 720x520 window gives
        // position (280, 100).
        window.setPosition((stage.width - window.width) / 2f, (stage.height - window.height) / 2f)
        pickerWindow.setPosition((stage.width - pickerWindow.width) / 2f, (stage.height - pickerWindow.height) / 2f)
        window.toFront()
        // The online count is requested again on every opening.
        refreshOnlineCount()
    }

    fun hide() {
        window.remove()
        pickerWindow.remove()
    }

    /**
     * Visibility means having a parent, which matches hide() removing the window instead of
     * toggling isVisible.
     */
    fun isVisible(): Boolean = window.hasParent()
}
