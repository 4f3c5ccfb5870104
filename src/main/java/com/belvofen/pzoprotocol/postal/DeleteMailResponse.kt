package com.belvofen.pzoprotocol.postal

/**
 * Ответ на требование удалить письмо
 */
enum class DeleteMailResponse{SUCCESS , NOT_FOUND}
