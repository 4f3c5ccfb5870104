/*
 * Passes a fixed community page link to the injected URL opener.
 */
package com.belvofen.pzocore.screens

internal class OpenVkAction(private val openUrl: (String) -> Any) : () -> Unit {
    override fun invoke() {
        openUrl("https://vk.com/example_group")
    }
}
