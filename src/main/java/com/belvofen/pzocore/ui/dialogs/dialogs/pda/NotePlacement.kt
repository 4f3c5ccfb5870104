package com.belvofen.pzocore.ui.dialogs.dialogs.pda

/**
 * Where a SectorHandwrittenNote sits in its sector.
 */
internal enum class NotePlacement {
    BOTTOM_CENTER,
    TOP_CENTER,
    CELL_CENTER
}
