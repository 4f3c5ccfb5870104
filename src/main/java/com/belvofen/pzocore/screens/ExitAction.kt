/*
 * Stateless singleton click handler that asks libGDX to quit the application.
 */
package com.belvofen.pzocore.screens

import com.badlogic.gdx.Gdx

internal object ExitAction : () -> Unit {
    override fun invoke() {
        Gdx.app.exit()
    }
}
