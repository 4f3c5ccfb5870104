/*
 * Plain outcomes of abandoning a quest, without any wire encoding.
 */
package com.belvofen.pzoprotocol.quests

enum class AbandonQuestResponse {
    SUCCESS,
    NOT_ACTIVE,
    CANNOT_ABANDON
}
