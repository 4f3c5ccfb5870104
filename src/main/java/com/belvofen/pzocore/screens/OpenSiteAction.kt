/*
 * Passes a fixed site address to the injected URL opener.
 */
package com.belvofen.pzocore.screens

internal class OpenSiteAction(private val openUrl: (String) -> Any) : () -> Unit {
    override fun invoke() {
        openUrl("https://game-site.example")
    }
}
