package com.belvofen.pzocore.ui.dialogs.dialogs.pda

/**
 * Top-level private, so visible only inside this file.
 */
private enum class NotePlacement {
    BOTTOM_CENTER,
    TOP_CENTER,
    CELL_CENTER
}
