/*
 * Lists the four outcomes of a repair request, without any wire encoding.
 */
package com.belvofen.pzoprotocol.rewards

enum class TechRepairResponse {
    SUCCESS,
    NO_MONEY,
    NO_TARGET,
    NOT_NEEDED
}
