/*
 * Holds the game state passed at construction as a public property.
 */
package com.belvofen.pzocore.processors.request

import com.belvofen.pzocore.game.GameState

class NewMapObjectProcessor(val gameState: GameState) {
}
