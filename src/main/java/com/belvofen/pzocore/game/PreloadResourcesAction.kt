package com.belvofen.pzocore.game

/**
 * Сообщает о завершении предварительной загрузки ресурсов через [onLoaded].
 */
internal class PreloadResourcesAction(
    private val onLoaded: () -> Unit
) : () -> Unit {
    /**
     * Loads nothing itself; it only signals completion, synchronously on the caller's thread.
     */
    override fun invoke() {
        onLoaded()
    }
}
