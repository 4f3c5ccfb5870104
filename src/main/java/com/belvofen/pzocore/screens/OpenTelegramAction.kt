/*
 * Passes a fixed chat link to the injected URL opener.
 */
package com.belvofen.pzocore.screens

internal class OpenTelegramAction(private val openUrl: (String) -> Any) : () -> Unit {
    override fun invoke() {
        openUrl("https://t.me/example_chat")
    }
}
