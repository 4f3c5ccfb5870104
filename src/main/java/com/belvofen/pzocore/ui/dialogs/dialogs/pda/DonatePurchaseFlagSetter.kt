/*
 * Setter callback that stores a purchase-pending flag on the PDA dialog.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs.pda

class DonatePurchaseFlagSetter(private val dialog: PdaDialog) : Function1<Boolean, Unit> {
    override fun invoke(inFlight: Boolean) {
        dialog.donatePurchaseInFlight = inFlight
    }
}
