/*
 * Plain outcomes of ending a quest, without any wire encoding.
 */
package com.belvofen.pzoprotocol.quests

enum class EndQuestResponse {
    SUCCESS,
    NO_NEEDED_ITEMS,
    NO_STASH_SLOTS
}
