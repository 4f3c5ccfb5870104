/*
 * Single-button notice that wraps the message at 560 pixels inside a content area at least 620
 * wide. When Ok is pressed it reports true to the optional callback and hides.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs

import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.belvofen.pzocore.ui.ClosableDialog

class MessageDialog(message: String, skin: Skin) : Dialog("Сообщение", skin) {
	private val ok = TextButton("Ok", skin)
	private val text = Label(message, skin).apply {
		setFontScale(0.98f)
		setWrap(true)
	}

	private var onResult: ((Boolean) -> Unit)? = null

	init {
		ClosableDialog.setOpaqueStalkerBackground(this)
		contentTable.pad(14f)
		getCell(contentTable).minWidth(620f)
		contentTable.add(text).width(560f).left().row()
		button(ok)
	}

	override fun result(result: Any?) {
		// Always reports true, because Ok is the only button.
		onResult?.invoke(true)
		hide()
	}

	fun setOnResult(onResult: (Boolean) -> Unit) {
		this.onResult = onResult
	}
}
