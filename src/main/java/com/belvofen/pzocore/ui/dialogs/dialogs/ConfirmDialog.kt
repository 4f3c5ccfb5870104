/*
 * Modal yes/cancel prompt: the Да button carries true and Отмена carries false, and result() turns
 * that value into a Boolean for the optional callback and then hides the dialog.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs

import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.belvofen.pzocore.ui.ClosableDialog

class ConfirmDialog(
	title: String,
	message: String,
	skin: Skin,
	private var onResult: ((Boolean) -> Unit)? = null
) : Dialog(title, skin) {

	init {
		ClosableDialog.setOpaqueStalkerBackground(this)
		contentTable.pad(14f)
		getCell(contentTable).minWidth(620f)
		titleLabel.setFontScale(1.05f)

		val text = Label(message, skin)
		text.setFontScale(0.98f)
		text.setWrap(true)
		contentTable.add(text).width(560f).left().row()

		button(TextButton("Да", skin), true)
		button(TextButton("Отмена", skin), false)
	}

	override fun result(result: Any?) {
		// Comparing with true turns anything other than the Да value, including null, into false;
		// with no callback set the dialog still just closes.
		onResult?.invoke(result == true)
		hide()
	}

	fun setOnResult(callback: (Boolean) -> Unit) {
		onResult = callback
	}
}
