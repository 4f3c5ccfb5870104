/*
 * Describes the result of a level reward claim. code is one of SUCCESS through NO_SPACE (0 to 4),
 * and claimed is a list of ints.
 */
package com.belvofen.pzoprotocol.rewards

interface LevelRewardClaimResponse {
    val code: Int
    val claimed: List<Int>

    companion object {
        const val SUCCESS = 0
        const val INVALID = 1
        const val ALREADY_CLAIMED = 2
        const val NOT_AVAILABLE = 3
        const val NO_SPACE = 4
    }
}
