/*
 * Same two outcomes as ArtifactSynthesisResponseBin, without any byte encoding.
 */
package com.belvofen.pzoprotocol.items

enum class ArtifactSynthesisResponse {
    SUCCESS,
    FAIL
}
