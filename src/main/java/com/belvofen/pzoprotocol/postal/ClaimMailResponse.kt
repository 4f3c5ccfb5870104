package com.belvofen.pzoprotocol.postal

/**
 * Ответ на требование забрать вложения письма
 */
enum class ClaimMailResponse{
    /**
     * Вложения забраны
     */
    SUCCESS , 
    
    /**
     * Письмо не найдено
     */
    NOT_FOUND , 
    
    /**
     * Нет свободного места
     */
    NO_SPACE , 
    
    /**
     * Вложения уже были забраны
     */
    ALREADY_CLAIMED , 
    
    /**
     * Вложения отсутствуют в письме
     */
    NOTHING_TO_CLAIM
}
