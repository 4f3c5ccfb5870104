package com.belvofen.pzoprotocol

/**
 * Операции админ-панели. Числовое значение операции клиент шлёт в [AdminPanelRequest.operation].
 */
object AdminPanelOperations {
    /** Забанить аккаунт игрока. [AdminPanelRequest.stringParam] = причина. */
    const val BAN = 0
    /** Разбанить аккаунт игрока. */
    const val UNBAN = 1
    /** Выдать предмет игроку: [AdminPanelRequest.intParam1] = ID предмета, [AdminPanelRequest.intParam2] = количество. */
    const val GIVE_ITEM = 2
    /** Выдать рубли: [AdminPanelRequest.intParam1] = сумма. */
    const val GIVE_MONEY = 3
    /** Выдать реп (донат-валюта): [AdminPanelRequest.intParam1] = сумма. */
    const val GIVE_DONAT = 4
    /** Выдать боевой опыт: [AdminPanelRequest.intParam1] = сумма. */
    const val GIVE_COMBAT_EXP = 5
    /** Выдать опыт выживания: [AdminPanelRequest.intParam1] = сумма. */
    const val GIVE_SURVIVAL_EXP = 6
    /** Выдать опыт поддержки: [AdminPanelRequest.intParam1] = сумма. */
    const val GIVE_SUPPORT_EXP = 7
    /** Отправить письмо игроку. [AdminPanelRequest.stringParam] = текст. */
    const val SEND_MAIL = 8
    /** Онлайн-статистика. */
    const val ONLINE_STATS = 9
}
