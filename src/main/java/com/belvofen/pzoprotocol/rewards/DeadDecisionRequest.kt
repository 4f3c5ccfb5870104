/*
 * Carries a choice made after death, where action is RESPAWN_NOW (1) or WAIT_HELP (2).
 */
package com.belvofen.pzoprotocol.rewards

interface DeadDecisionRequest {
    val action: Int

    companion object {
        const val RESPAWN_NOW = 1
        const val WAIT_HELP = 2
    }
}
