/*
 * Lists the six outcomes of a revive request, without any wire encoding.
 */
package com.belvofen.pzoprotocol.rewards

enum class RevivePlayerResponse {
    SUCCESS,
    INVALID_TARGET,
    TARGET_NOT_WAITING,
    NO_MEDKITS,
    TOO_FAR,
    INVALID_STATE
}
