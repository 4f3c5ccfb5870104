/*
 * Notice shown when the server connection is lost; pressing its only button makes result() quit
 * the whole application.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.TextButton

class DisconnectDialog(skin: Skin) : Dialog("Что то пошло не так.", skin) {
	private val okButton = TextButton("Ok", skin)
	private val message = Label(
		"Что то пошло не так.\nСервер остановлен. "+
		"Если в данный момент идет тестирование,\nзначит сервер будет перезапущен в течении 30 сек.\n "+
		"Попробуйте переподключиться.\nВсе данные сохранены(будем на это надеяться).", skin)


	init {
		text(message)
		button(okButton)
	}
	override fun result(result: Any?) {
		// The result value is ignored, so Ok ends the app instead of returning to the game.
		Gdx.app.exit()
	}
}
