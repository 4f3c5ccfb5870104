/*
 * Writes the screen's current login and password to local storage under fixed keys.
 */
package com.belvofen.pzocore.screens

import com.belvofen.pzocore.utils.Util

internal class SaveCredentialsAction(private val screen: MenuScreen) : () -> Unit {
    override fun invoke() {
        Util.localSave.save("login", screen.login)
        Util.localSave.save("password", screen.password)
    }
}
