/*
 * Builds a dialog with a close icon in its title bar, an opaque dark fill behind the skin's border
 * and font scaling tuned to the screen. The constructor wires the icon and a modal outside-tap
 * listener. show then fits the window inside the stage with a margin, centres it and rescales
 * every content Label. The companion caches two textures that all dialogs share: the close icon
 * and a one-pixel fill.
 */
package com.belvofen.pzocore.ui

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Window
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.badlogic.gdx.utils.viewport.Viewport
import com.belvofen.pzocore.utils.MobileUi

open class ClosableDialog(title: String, skin: Skin) : Dialog(title, skin) {

    private val closeIconPixmap = Gdx.files.internal("windout.png")
    /**
     * The texture is built once, with mipmaps and a MipMap min filter, and kept in
     * sharedCloseIcon, so later dialogs reuse it and never read the file again.
     */
    private val closeButton: Image = Image(sharedCloseIcon ?: Texture(closeIconPixmap, true).also {
        it.setFilter(
            Texture.TextureFilter.MipMap,
            Texture.TextureFilter.Linear
        )
        sharedCloseIcon = it
    })

    init {
        closeButton.addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                // Hides before passing the click on to ClickListener's own bookkeeping.
                hide()
                super.clicked(event, x, y)
            }
        })

        // The fill is applied before padding and sizing so that layout sees the border's margins,
        // which the new background reports unchanged.
        setOpaqueStalkerBackground(this)
        contentTable.pad(16f)
        titleLabel.setFontScale(1.05f)
        getCell(contentTable).minWidth(320f)
        // Padding order is top, left, bottom, right; the negative right pad pulls the 48×48 icon
        // 10 units toward the title bar's edge.
        titleTable.add(closeButton).width(48f).height(48f).pad(0f, INSET, 0f, -10f)

        hide(Actions.alpha(0f))

        // isModal is read once here, so a later setModal call neither adds nor removes this
        // listener.
        if (isModal)
            addListener(object : InputListener() {
                override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    // A modal window also takes touches that land outside it, so local coordinates
                    // beyond 0..width or 0..height mean a tap past the dialog: it hides and
                    // consumes the event. Touches inside return false.
                    if (x < 0 || x > this@ClosableDialog.width || y < 0 || y > this@ClosableDialog.height) {
                        hide()
                        return true
                    }
                    return false
                }
            })
    }

    override fun show(stage: Stage?): Dialog? {
        val result = super.show(stage)
        if (stage != null) {
            val margin = if (MobileUi.isPhoneLayout(stage.viewport.screenWidth, stage.viewport.screenHeight)) 36f else 56f
            // Example: a 800×480 stage on a phone layout gives margin 36, so the limits are
            // 764×444. A 900×500 dialog shrinks to 764×444 and is placed at (18, 18). The 200
            // floor keeps tiny stages from giving negative limits.
            val maxW = (stage.width - margin).coerceAtLeast(200f)
            val maxH = (stage.height - margin).coerceAtLeast(200f)
            if (this.width > maxW || this.height > maxH) {
                this.setSize(this.width.coerceAtMost(maxW), this.height.coerceAtMost(maxH))
            }
            this.setPosition(
                (stage.width - this.width) / 2f,
                (stage.height - this.height) / 2f,
            )
            // The title keeps its base 1.05 times the multiplier, while content Labels get the
            // multiplier alone.
            getAdaptiveFontScaleMult(stage.viewport)?.let { mult ->
                titleLabel.setFontScale(1.05f * mult)
                setContentFontScaleRecursive(contentTable, mult)
            }
        }
        return result
    }

    protected fun getAdaptiveFontScaleMult(viewport: Viewport?): Float? {
        val vp = viewport ?: return null
        val h = vp.screenHeight.coerceAtLeast(1)
        val w = vp.screenWidth.coerceAtLeast(1)
        // The ratio is taken against a 1280×720 reference, and the smaller ratio wins. A 1280×720
        // screen gives 1.0. A 2560×1440 desktop gives 0.5, clamped to 0.92. A 640×360 desktop
        // gives 2.0, clamped to 1.1. The coerceAtLeast(1) calls keep a zero size from dividing by
        // zero.
        val raw = minOf(720f / h, 1280f / w)
        return if (MobileUi.isPhoneLayout(w, h)) {
            raw.coerceIn(0.84f, 1.05f)
        } else {
            raw.coerceIn(0.92f, 1.1f)
        }
    }

    protected fun applyAdaptiveFontScaleTo(actor: Actor) {
        // Meant for actors added after show. It does nothing while the dialog has no stage,
        // because the viewport is then null.
        getAdaptiveFontScaleMult(stage?.viewport)?.let { setContentFontScaleRecursive(actor, it) }
    }

    /**
     * Walks the tree depth-first and sets each Label's scale to mult outright, replacing any scale
     * the Label had before rather than multiplying it.
     */
    private fun setContentFontScaleRecursive(actor: Actor, mult: Float) {
        if (actor is Label) {
            actor.setFontScale(mult)
        }
        if (actor is Group) {
            for (i in 0 until actor.children.size) {
                setContentFontScaleRecursive(actor.children.get(i), mult)
            }
        }
    }

    companion object {
        // Непрозрачный тёмный фон в духе «Сталкера».
        private val STALKER_FILL = Color(0.17f, 0.15f, 0.13f, 0.98f)
        private const val INSET = 6f
        private var sharedCloseIcon: Texture? = null
        private var stalkerFillTex: Texture? = null

        /**
         * Copies the style so the skin's shared WindowStyle is not changed for other windows.
         */
        fun setOpaqueStalkerBackground(dialog: Dialog) {
            val style = Window.WindowStyle(dialog.style)
            val originalBorder = style.background
            val fillTex = stalkerFillTex ?: run {
                // Одно-пиксельный белый пиксмап: тинтуется под STALKER_FILL при отрисовке.
                val pm = Pixmap(1, 1, Pixmap.Format.RGBA8888)
                pm.setColor(1f, 1f, 1f, 1f)
                pm.fill()
                Texture(pm).also { pm.dispose(); stalkerFillTex = it }
            }

            style.background = object : Drawable {
                override fun draw(batch: Batch, x: Float, y: Float, width: Float, height: Float) {
                    // The fill is inset by INSET on every side so the border's edge stays visible.
                    // A 320×200 window gets a 308×188 fill at (x+6, y+6). Windows 12 units or less
                    // across get no fill.
                    if (width > INSET * 2 && height > INSET * 2) {
                        val saved = batch.packedColor
                        batch.color = STALKER_FILL
                        batch.draw(fillTex, x + INSET, y + INSET, width - INSET * 2, height - INSET * 2)
                        // Restoring the packed colour keeps the border and later draws from being
                        // tinted.
                        batch.packedColor = saved
                    }
                    originalBorder?.draw(batch, x, y, width, height)
                }
                // Margins and minimum sizes come from the original border, or 0 if there is none,
                // so padding is unchanged. The setters ignore their values.
                override fun getLeftWidth() = originalBorder?.leftWidth ?: 0f
                override fun setLeftWidth(leftWidth: Float) {}
                override fun getRightWidth() = originalBorder?.rightWidth ?: 0f
                override fun setRightWidth(rightWidth: Float) {}
                override fun getTopHeight() = originalBorder?.topHeight ?: 0f
                override fun setTopHeight(topHeight: Float) {}
                override fun getBottomHeight() = originalBorder?.bottomHeight ?: 0f
                override fun setBottomHeight(bottomHeight: Float) {}
                override fun getMinWidth() = originalBorder?.minWidth ?: 0f
                override fun setMinWidth(minWidth: Float) {}
                override fun getMinHeight() = originalBorder?.minHeight ?: 0f
                override fun setMinHeight(minHeight: Float) {}
            }
            dialog.style = style
        }
    }

}
