/*
 * Dialog with one Ok button that shows the fixed multi-line text held in the message property and
 * only hides when Ok is pressed.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs

import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.TextButton

class ErrorDialog(message: String, skin: Skin) : Dialog("Сообщение", skin) {
	private val ok = TextButton("Ok", skin)
	val message = """Что то пошло не так.
Сервер остановлен. Если в данный момент идет тестирование,
значит сервер будет перезапущен в течении 30 сек.
Попробуйте переподключиться.
Все данные сохранены(будем на это надеяться)."""

	/**
	 * Built from the message property declared above, so that property has to be initialized
	 * before this line runs.
	 */
	private val text = Label(message, skin)

	init {
		text(text)
		button(ok)
	}

	override fun result(result: Any?) {
		hide()
	}
}
