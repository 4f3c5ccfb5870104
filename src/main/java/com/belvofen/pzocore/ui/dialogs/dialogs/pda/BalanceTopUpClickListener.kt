/*
 * Shows a fixed Russian-language message with top-up instructions when the balance button is
 * clicked. The listener builds the text, opens a MessageDialog on the stage owned by the PDA
 * dialog's HUD, and then lets the base ClickListener finish its own click handling.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.belvofen.pzocore.ui.dialogs.dialogs.MessageDialog

class BalanceTopUpClickListener(
    private val skin: Skin,
    private val dialog: PdaDialog
) : ClickListener() {
    override fun clicked(event: InputEvent?, x: Float, y: Float) {
        val msg = "Пополнение счёта:\n\n" +
            "1. Напишите в телеграм @helpdesk_example (Остерегайтесь мошенников!)\n" +
            "2. Укажите свой игровой ник и желаемую сумму аномалитов.\n" +
            "3. После оплаты администратор выдаст валюту.\n" +
            "4. Курс аномалитов 1:1 к рублю\n\n" +
            "Внимание: ник должен совпадать с игровым, иначе выдача может задержаться."
        MessageDialog(msg, skin).show(dialog.hud.stage)
        super.clicked(event, x, y)
    }
}
