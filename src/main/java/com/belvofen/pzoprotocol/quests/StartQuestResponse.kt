/*
 * Plain outcomes of starting a quest, without any wire encoding.
 */
package com.belvofen.pzoprotocol.quests

enum class StartQuestResponse {
    SUCCESS,
    QUEST_ALREADY_EXIST,
    CANT_TAKE
}
