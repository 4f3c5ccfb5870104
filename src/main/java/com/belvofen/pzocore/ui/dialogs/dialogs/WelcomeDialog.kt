/*
 * Builds a scene2d dialog holding a fixed greeting text and a single Ok button; clicking that
 * button goes through result, which only hides the dialog.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs

import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.TextButton

class WelcomeDialog(skin: Skin) : Dialog("Приветствие", skin) {
    private val ok = TextButton("Ok", skin)
    private val text = Label("""Приветствую тебя сталкер!
 Перед тобой альфа версия игры, поэтому нестоит
 рассчитывать на полноценный геймплей.
Так же будь готов к багам, вылетам приложения,
 и падениям сервера. О найденных багах просьба сообщать 
в специальную тему в группе проекта.
После теста все учетные записи будут обнулены.
Для получения помощи откройте пда и нажмите на пункт помощь.
Приятной игры.""", skin)

    init {
        text(text)
        button(ok)
    }

    /**
     * Dialog calls this when a button added with button() is clicked; the object is null here
     * because button(ok) registered none, and it is ignored.
     */
    override fun result(`object`: Any?) {
        hide()
    }
}
