/*
 * Formats one quest condition line with a check mark prefix when the condition is met and a bullet
 * otherwise. For example, a true flag with "Find box" gives a check mark, a space, then "Find
 * box".
 */
package com.belvofen.pzocore.ui.hud

/** Галочка / пулевой пункт + текст условия. */
internal object QuestTrackBodyText : (Pair<String, Boolean>) -> CharSequence {
    override fun invoke(pair: Pair<String, Boolean>): CharSequence {
        val (text, ok) = pair
        return if (ok) {
            "\u2713 $text"
        } else {
            "\u2022 $text"
        }
    }
}
