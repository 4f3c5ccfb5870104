/*
 * Orders mailbox entries by createdMs ascending, so the oldest come first, using compareValues.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.belvofen.pzocore.game.GameState
import java.util.Comparator

class MailByCreatedMsComparator : Comparator<GameState.MailboxEntryUi> {
    override fun compare(a: GameState.MailboxEntryUi, b: GameState.MailboxEntryUi): Int =
        compareValues(a.createdMs, b.createdMs)
}
