package com.belvofen.pzoprotocol.quests

object QuestRepeatability {

    // IDs квестов которые нельзя повторить (одноразовые). Остальные — можно повторить.
    private val ONE_TIME_QUEST_IDS = setOf(2, 13, 31, 17, 100, 101, 102, 103)

    /**
     * Any id not in the set, including unknown ones, counts as repeatable.
     */
    fun isOneTimeQuest(questId: Int): Boolean = questId in ONE_TIME_QUEST_IDS
}
