/*
 * An action that does nothing, for places that require a () -> Unit callback but have no work to
 * do.
 */
package com.belvofen.pzocore.ui.hud

internal object HudNoopAction : () -> Unit {
    override fun invoke() {}
}
