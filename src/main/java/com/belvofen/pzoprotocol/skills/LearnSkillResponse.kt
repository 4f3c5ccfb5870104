/*
 * Lists the three outcomes of learning a skill, with no byte encoding attached.
 */
package com.belvofen.pzoprotocol.skills

enum class LearnSkillResponse {
    SUCCESS,
    NOT_ENOUGH_EXP,
    ALREADY_LEARNED
}
