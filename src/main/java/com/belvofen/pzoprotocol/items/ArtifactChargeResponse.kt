package com.belvofen.pzoprotocol.items

/**
 * Plain result values with no wire codes. ArtifactChargeResponseBin assigns its own byte to each
 * value.
 */
enum class ArtifactChargeResponse {
    SUCCESS,
    FAIL
}
