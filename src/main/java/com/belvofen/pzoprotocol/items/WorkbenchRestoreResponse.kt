/*
 * Plain two-value result, SUCCESS or FAIL, with no binary encoding attached.
 */
package com.belvofen.pzoprotocol.items

enum class WorkbenchRestoreResponse {
    SUCCESS,
    FAIL
}
