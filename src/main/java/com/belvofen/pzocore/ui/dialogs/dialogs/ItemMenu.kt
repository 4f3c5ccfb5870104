/*
 * Context popup for an inventory item: show(stage, item) refills the title, the description, an
 * optional artifact charge line and the action buttons on each call. A pressed button's Action
 * goes to the callback set by setOnResult, and then the dialog hides. The close image and any
 * touch outside the dialog also hide it, but they never call the callback.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.belvofen.pzocore.utils.ArtifactUtils
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzoresources.items.Impl

class ItemMenu(skin: Skin) : Dialog("", skin) {

	private val descriptions = Label("", skin)
	private val chargeLabel = Label("", skin)

	private val closeButton = Image(Texture("windout.png")).apply {
		addListener(object : ClickListener() {
			override fun clicked(event: InputEvent?, x: Float, y: Float) {
				hide()
				super.clicked(event, x, y)
			}
		})
	}

	private var onResult: ((Action) -> Unit)? = null

	init {
		isModal = true
		isMovable = true
		titleTable.add(closeButton).width(40f).height(40f).pad(2f, 8f, 2f, -8f)
		contentTable.cells.forEach {
			it.fillX().expandX().pad(10f, 2f, 10f, 2f)
		}
		addListener(object : InputListener() {
			// The touch coordinates are local to the dialog, so they are checked against its own
			// width and height; returning false lets touches inside reach the buttons.
			override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
				// A touch outside the dialog bounds closes it
				if (x < 0 || x > width || y < 0 || y > height) {
					hide()
					return true
				}
				return false
			}
		})
	}

	/**
	 * Each action carries the item it was chosen for, so the callback does not have to remember
	 * which item opened the menu.
	 */
	sealed class Action(val item: Impl) {
		class Use(item: Impl) : Action(item)
		class Equip(item: Impl) : Action(item)
		class TakeOff(item: Impl) : Action(item)
		class Drop(item: Impl) : Action(item)
	}

	fun show(stage: Stage, item: Impl) {
		descriptions.setText(item.template.description)
		descriptions.pack()
		val chargeLine = ArtifactUtils.formatChargeLine(item)
		contentTable.clearChildren()
		val textContainer = Table()
		textContainer.add(descriptions).row()
		// The divider and the charge text appear only for artifacts whose formatted charge line is
		// not empty.
		if (item is Impl.Artifact && chargeLine.isNotEmpty()) {
			textContainer.add(Image(DrawUtils.generateDrawableColor(Color(0.22f, 0.20f, 0.18f, 1f))))
				.growX().height(2f).padTop(6f).padBottom(6f).row()
			chargeLabel.setText(chargeLine)
			textContainer.add(chargeLabel)
		}
		contentTable.add(textContainer).fillX().expandX().pad(10f, 2f, 10f, 2f)
		titleLabel.setText(item.template.name)
		titleLabel.pack()
		// Old buttons are cleared first so that none from a previous item remain; an item with
		// none of the three flags gets no buttons.
		buttonTable.clearChildren()
		if (item.template.usable) button("Использовать", Action.Use(item))
		if (item.template.fastuse) button("Экипировать", Action.Equip(item))
		if (item.template.dropable) button("Выбросить", Action.Drop(item))
		show(stage)
	}

	override fun result(`object`: Any?) {
		if (`object` is Action) onResult?.invoke(`object`)
		hide()
		super.result(`object`)
	}

	fun setOnResult(onResult: (Action) -> Unit) {
		this.onResult = onResult
	}
}
