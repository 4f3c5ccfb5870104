/*
 * Lists the outcomes of a death decision, using the same names as DeadDecisionResponseBin.
 */
package com.belvofen.pzoprotocol.rewards

enum class DeadDecisionResponse {
    SUCCESS,
    TOO_EARLY,
    INVALID_STATE
}
