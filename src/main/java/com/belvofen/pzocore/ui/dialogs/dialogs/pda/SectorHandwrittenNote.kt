/*
 * Holds the text, rotation, placement and label style of a note drawn on one PDA map sector.
 */
package com.belvofen.pzocore.ui.dialogs.dialogs.pda

internal data class SectorHandwrittenNote(
    val sectorIndex: Int,
    val text: String,
    val rotationDeg: Float,
    val placement: NotePlacement = NotePlacement.BOTTOM_CENTER,
    /** Имя LabelStyle из Skin. */
    val labelStyleName: String = "pda_map_note",
)
