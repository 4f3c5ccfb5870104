/*
 * Yes/No prompt that quits the application when Да is pressed.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.TextButton

class QuitDialog(skin: Skin) : Dialog("Выйти?", skin) {
	private val text = Label("Вы действительно хотите\nвыйти ?", skin)
	private val yes = TextButton("Да", skin)
	private val no = TextButton("Нет", skin)

	init {
		button(yes, true)
		button(no, false)
		text(text)

	}

	override fun result(result: Any?) {
		// Нет gives false, so nothing happens here and the base Dialog hides itself after result
		// returns.
		if (result == true) Gdx.app.exit()
	}
}
