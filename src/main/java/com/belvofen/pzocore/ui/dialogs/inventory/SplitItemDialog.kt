/*
 * Lets the player pick how many units to split off an inventory stack and asks the server to do it
 * through hero.splitItem. The chosen amount lives in splitValue and is clamped to 1..max(1, stack
 * − 1), using the stack count read live from the hero's bag. Every ± click goes through
 * updateValue and then refreshUi, which clamps the value again and enables only the buttons whose
 * step keeps it in range. OK checks the amount again, sets requestInFlight to lock every button,
 * and sends the request. The reply callback clears the lock and reacts to the response code.
 */
package com.belvofen.pzocore.ui.dialogs.inventory

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.ui.hud.Hud
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzoresources.items.Impl
import com.belvofen.pzoprotocol.items.SplitItemResponseBin

class SplitItemDialog(
    skin: Skin,
    private val gameState: GameState,
    private val hud: Hud,
    private val item: Impl,
    private val onSuccess: () -> Unit
) : ClosableDialog("Разделить", skin) {

    private val valueLabel = Label("1", skin).apply {
        setFontScale(1.3f)
        setColor(Color.WHITE)
    }

    /**
     * For a stack of 1 the value stays 1 even though OK is then disabled.
     */
    private var splitValue: Int = 1
    /**
     * True from the OK click until the server replies. While set, the listeners ignore clicks and
     * refreshUi disables every button.
     */
    private var requestInFlight = false

    private lateinit var okButton: TextButton
    private lateinit var cancelButton: TextButton

    init {
        // maxSplit reads the live stack here, so a stack of 5 starts with a range of 1..4.
        splitValue = clampSplit(splitValue)
        valueLabel.setText(splitValue.toString())

        isModal = true
        isMovable = false
        isResizable = false
        isTransform = true

        contentTable.clear()

        // --- Ряд минусов ---
        val minusRow = Table()
        // Each button is stored with its step so that refreshUi can enable or disable it by that
        // step.
        val minusBtns = mutableListOf<Pair<Int, TextButton>>()
        listOf(1, 10, 100).forEach { step ->
            val mb = TextButton("-$step", skin)
            mb.label.setFontScale(0.82f)
            minusBtns.add(step to mb)
            minusRow.add(mb).size(78f, 34f).pad(3f)
        }

        // --- Ряд плюсов ---
        val plusRow = Table()
        val plusBtns = mutableListOf<Pair<Int, TextButton>>()
        listOf(1, 10, 100).forEach { step ->
            val pb = TextButton("+$step", skin)
            pb.label.setFontScale(0.82f)
            plusBtns.add(step to pb)
            plusRow.add(pb).size(78f, 34f).pad(3f)
        }

        contentTable.add(minusRow).padBottom(6f).row()
        contentTable.add(valueLabel).padBottom(6f).row()
        contentTable.add(plusRow).padBottom(8f).row()

        val divider = Image(DrawUtils.generateDrawableColor(Color(0.32f, 0.32f, 0.29f, 1f))).apply {
            setHeight(2f)
        }
        contentTable.add(divider).growX().padTop(4f).padBottom(10f).row()

        // --- Кнопки OK / Отмена ---
        val buttons = Table()
        okButton = TextButton("Ок", skin)
        cancelButton = TextButton("Отмена", skin)
        buttons.add(okButton).size(110f, 34f)
        buttons.add(cancelButton).size(110f, 34f).padLeft(10f)
        contentTable.add(buttons).row()

        // Listeners are attached only after both rows exist, because updateValue needs both lists.
        minusBtns.forEach { (step, btn) ->
            btn.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    if (!requestInFlight && !btn.isDisabled) {
                        // Minus is enabled only when value > step. With a value of 11, −10 gives
                        // 1; with a value of 10, −10 is disabled.
                        updateValue(minusBtns, plusBtns, splitValue - step)
                        super.clicked(event, x, y)
                    }
                }
            })
        }
        plusBtns.forEach { (step, btn) ->
            btn.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    if (!requestInFlight && !btn.isDisabled) {
                        // Plus is enabled only when value + step ≤ max. For a stack of 50 (max 49)
                        // with a value of 39, +10 reaches 49 and stays enabled.
                        updateValue(minusBtns, plusBtns, splitValue + step)
                        super.clicked(event, x, y)
                    }
                }
            })
        }
        cancelButton.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                if (!requestInFlight) hide()
                super.clicked(event, x, y)
            }
        })
        okButton.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                // The early returns skip super.clicked.
                if (requestInFlight || okButton.isDisabled) return
                val hero = gameState.hero ?: return
                val live = liveBagItem()
                // The stack count is read again because it may have changed since the dialog
                // opened. If the item is no longer in the bag, the count of the item passed in is
                // used.
                val curCount = live?.count ?: item.count
                // Mirrors okValid. For a stack of 5 only 1–4 pass, and a stack of 1 is always
                // refused.
                if (curCount <= 1 || splitValue <= 0 || splitValue >= curCount) {
                    hud.showMessage("Неверное количество для разделения")
                    refreshUi(minusBtns, plusBtns)
                    return
                }
                // Set before sending, so another OK click cannot send a duplicate while waiting.
                requestInFlight = true
                refreshUi(minusBtns, plusBtns)
                // The callback clears the lock first and refreshes, which re-clamps against the
                // stack as it stands after the reply.
                hero.splitItem(item.id, splitValue) { response ->
                    requestInFlight = false
                    refreshUi(minusBtns, plusBtns)
                    if (response is SplitItemResponseBin) {
                        when (response) {
                            SplitItemResponseBin.SUCCESS -> {
                                onSuccess()
                                hide()
                            }
                            SplitItemResponseBin.NO_SPACE ->
                                hud.showMessage("Нет места в рюкзаке")
                            SplitItemResponseBin.INVALID_COUNT -> {
                                hud.showMessage("Нельзя разделить: неверное количество")
                                // Re-clamps against the possibly changed stack so the next attempt
                                // starts in range.
                                splitValue = clampSplit(splitValue)
                                refreshUi(minusBtns, plusBtns)
                            }
                            SplitItemResponseBin.NO_ITEM -> {
                                hud.showMessage("Предмет не найден")
                                // The item is gone, so the dialog closes.
                                hide()
                            }
                            else -> {}
                        }
                    }
                }
                super.clicked(event, x, y)
            }
        })

        refreshUi(minusBtns, plusBtns)
        pack()
    }

    /** Актуальная запись предмета в ранце. */
    private fun liveBagItem(): Impl? {
        val hero = gameState.hero ?: return null
        // Matched by id. Returns null when there is no hero or the item is no longer in the bag.
        return hero.inventory.items.firstOrNull { it.id == item.id }
    }

    private fun currentStackCount(): Int =
        liveBagItem()?.count ?: item.count

    /**
     * coerceAtLeast keeps max at or above min, so coerceIn gets a valid range even for stacks of 1
     * or 0.
     */
    private fun maxSplit(): Int = (currentStackCount() - 1).coerceAtLeast(1)

    private fun clampSplit(v: Int): Int {
        val min = 1
        val max = maxSplit()
        return v.coerceIn(min, max)
    }

    private fun setButtonEnabled(btn: TextButton, enabled: Boolean) {
        btn.isDisabled = !enabled
        // Disabled buttons are tinted grey. Enabled buttons are tinted white.
        btn.setColor(if (enabled) Color.WHITE else Color(0.45f, 0.45f, 0.45f, 1f))
    }

    /** Ограничить значение и заблокировать кнопки ± / OK, если split нельзя дальше уменьшать/увеличивать или он недопустим. */
    private fun refreshUi(
        minusBtns: MutableList<Pair<Int, TextButton>>,
        plusBtns: MutableList<Pair<Int, TextButton>>
    ) {
        val cnt = currentStackCount()
        // Same bound as maxSplit, computed from the single count read above.
        val maxS = (cnt - 1).coerceAtLeast(1)
        splitValue = splitValue.coerceIn(1, maxS)
        valueLabel.setText(splitValue.toString())

        val busy = requestInFlight
        val v = splitValue
        minusBtns.forEach { (step, btn) ->
            setButtonEnabled(btn, !busy && v > step)
        }
        plusBtns.forEach { (step, btn) ->
            setButtonEnabled(btn, !busy && v + step <= maxS)
        }
        // For a stack of 1 the value 1 fails, since 1 until 1 is empty.
        val okValid = cnt > 1 && v in 1 until cnt
        setButtonEnabled(okButton, !busy && okValid)
        // Cancel is also disabled while busy, so the dialog cannot be closed in the middle of a
        // request.
        setButtonEnabled(cancelButton, !busy)
    }

    private fun updateValue(
        minusBtns: MutableList<Pair<Int, TextButton>>,
        plusBtns: MutableList<Pair<Int, TextButton>>,
        v: Int
    ) {
        // Clamps first, then refreshUi updates the label and the button states.
        splitValue = clampSplit(v)
        refreshUi(minusBtns, plusBtns)
    }
}
