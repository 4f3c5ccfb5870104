/*
 * Builds one of each drawer for shared use; all take the same skin except AimDrawer and
 * ProgressDrawer, which take none.
 */
package com.belvofen.pzocore.ui.drawers

import com.badlogic.gdx.scenes.scene2d.ui.Skin

class Drawers(skin: Skin) {
    val labelDrawer: NameDrawer = NameDrawer(skin)
    val talkDrawer: TalkDrawer = TalkDrawer(skin)
    val healthDrawer: HealthDrawer = HealthDrawer(skin)
    val aimDrawer: AimDrawer = AimDrawer()
    val progressDrawer: ProgressDrawer = ProgressDrawer()
    val levelBadgeDrawer: LevelBadgeDrawer = LevelBadgeDrawer(skin)
}
