package com.belvofen.pzocore.utils

import kotlin.jvm.JvmField

object Util {
    const val gv: Int = 21

    /** Версия клиента для показа в UI. */
    @JvmField
    var clientVersionLabel: String = "2.5.5 beta"

    /** Числовой код версии клиента. */
    @JvmField
    var clientVersionCode: Int = 21

    /** Страница загрузки клиента. */
    const val clientDownloadPageUrl: String = "https://game-downloads.example"

    /**
     * A var shared by every caller, so reassigning it swaps the LocalSave they all read.
     */
    var localSave = LocalSave()
}
