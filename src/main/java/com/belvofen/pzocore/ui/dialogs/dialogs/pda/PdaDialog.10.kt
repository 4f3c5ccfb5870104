package com.belvofen.pzocore.ui.dialogs.dialogs.pda

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Scaling
import com.belvofen.pzocore.entities.Hero
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzocore.utils.MobileUi

class PdaDialog(
    private val gameState: GameState
) : ClosableDialog() {

    private companion object

    private class OnlinePage(
        private val gameState: GameState,
        private val wearGroup: Group,
        private val statIconSize: Float,
        private val statFontScale: Float
    ) : com.badlogic.gdx.scenes.scene2d.ui.Table() {

        private companion object {
            // Размеры пересчитываются из MobileUi при каждом обращении
            val CELL_SIZE: Float get() = MobileUi.dialogGridCellSize()
            /**
             * Icon is the cell minus a 2px margin per side but never under 26. A 48 cell gives a
             * 44 icon with a pad of 2. Below 30 the pad shrinks, and below 26 it turns negative,
             * so the icon spills past the cell.
             */
            val ICON_SIZE: Float get() = (CELL_SIZE - 4f).coerceAtLeast(26f)
            val CELL_PAD: Float get() = (CELL_SIZE - ICON_SIZE) / 2f
        }

        private fun makeCellWithIcon(typeItem: String): Group {
            val cell = Group()
            cell.setSize(CELL_SIZE, CELL_SIZE)

            // Тёмный квадрат (фон ячейки)
            val bg = Image(DrawUtils.generateDrawableColor(Color.DARK_GRAY))
            bg.setPosition(0f, 0f)
            bg.setSize(CELL_SIZE, CELL_SIZE)
            cell.addActor(bg)

            // Стандартная обводка 1px
            val border = Image(DrawUtils.generateDrawableColor(Color.BLACK))
            // The gray background is added first, so this inset black square covers it and leaves
            // a 1px gray rim. Swapping the order would hide the background.
            border.setPosition(1f, 1f)
            border.setSize(CELL_SIZE - 2f, CELL_SIZE - 2f)
            cell.addActor(border)

            // Иконка — маленькая, по центру с зазором
            val icon = Image(ItemsRepo.getImage(typeItem).drawable)
            icon.setSize(ICON_SIZE, ICON_SIZE)
            icon.setPosition(CELL_PAD, CELL_PAD)
            cell.addActor(icon)

            return cell
        }

        private fun buildWearBlock(hero: Hero) {
            // Clearing first lets repeated rebuilds replace the old actors instead of stacking new
            // ones on top.
            wearGroup.clear()

            val WEAR_HEIGHT = 204f
            val charSize = 96f  // ~47% от высоты
            // This centers the figure. (204 - 96) / 2 = 54 on both axes.
            val charX = (WEAR_HEIGHT - charSize) / 2f
            val charY = (WEAR_HEIGHT - charSize) / 2f

            wearGroup.setSize(WEAR_HEIGHT, WEAR_HEIGHT)

            // ── Персонаж ─────────────────────────────────────────────
            val playerObj = gameState.remoteObjectProcessor.getObject(hero.playerId)
            // Falls back to "default" when the object is missing or isn't a Player.
            val skin = (playerObj as? Player)?.skin
                ?: "default"
            val frame = gameState.getPlayerIdleFrame(skin)
            // With no idle frame, the figure is skipped but the slots are still built.
            if (frame != null) {
                val charImg = Image(TextureRegionDrawable(frame))
                charImg.setScaling(Scaling.fit)
                charImg.setSize(charSize, charSize)
                charImg.setPosition(charX, charY)
                wearGroup.addActor(charImg)
            }

            // ── Слоты экипировки ─────────────────────────────────────
            val items = mapOf(
                "gun"       to hero.inventory.gun?.template?.typeItem,
                "gloves"    to hero.inventory.gloves?.template?.typeItem,
                "boots"     to hero.inventory.boots?.template?.typeItem,
                "artifact1" to hero.inventory.artifact1?.template?.typeItem,
                "artifact2" to hero.inventory.artifact2?.template?.typeItem,
                "artifact3" to hero.inventory.artifact3?.template?.typeItem,
                "artifact4" to hero.inventory.artifact4?.template?.typeItem
            )

            // An unequipped slot (null type) or a key absent from the map gets an empty cell. Any
            // exception while building the icon also falls back to an empty cell, so one bad item
            // doesn't break the whole block.
            slotPositions().forEach { (key, pos) ->
                val cell = items[key]?.let { typeItem ->
                    try {
                        makeCellWithIcon(typeItem)
                    } catch (_: Exception) {
                        makeEmptyCell()
                    }
                } ?: makeEmptyCell()
                cell.setPosition(pos[0], pos[1])
                wearGroup.addActor(cell)
            }
        }

        private fun labelWithOutline(text: String, bold: Boolean, skin: Skin, fontScale: Float = 1f): Actor {
            // Bold is imitated with an 8% larger scale, so 1.0 becomes 1.08.
            val scale = fontScale * if (bold) 1.08f else 1f
            val main = Label(text, skin).apply { color = Color.WHITE; setFontScale(scale) }
            val outlineColor = Color(0f, 0f, 0f, 0.9f)
            val o1 = Label(text, skin).apply { color = outlineColor; setFontScale(scale) }
            val o2 = Label(text, skin).apply { color = outlineColor; setFontScale(scale) }
            val o3 = Label(text, skin).apply { color = outlineColor; setFontScale(scale) }
            val o4 = Label(text, skin).apply { color = outlineColor; setFontScale(scale) }
            val stack = Stack()
            // Four copies shifted by 1px left, right, down and up form the outline. The main label
            // is added last so it draws over them.
            stack.addActor(labelWithOutlineC(o1, -1f, 0f))
            stack.addActor(labelWithOutlineC(o2, 1f, 0f))
            stack.addActor(labelWithOutlineC(o3, 0f, -1f))
            stack.addActor(labelWithOutlineC(o4, 0f, 1f))
            stack.addActor(main)
            return stack
        }

        /** Строка статистики без иконки: жирный label + обычный value */
        private fun statRow(labelName: String, value: String, skin: Skin): com.badlogic.gdx.scenes.scene2d.ui.Table {
            val row = com.badlogic.gdx.scenes.scene2d.ui.Table(skin)
            row.left()
            // The trailing space separates the name from the value.
            row.add(labelWithOutline("$labelName ", true, skin, statFontScale)).left()
            row.add(labelWithOutline(value, false, skin, statFontScale)).left()
            return row
        }

        /** Строка статистики с иконкой: иконка + value с fontScale */
        private fun statRowWithIcon(
            iconPath: String,
            value: String,
            skin: Skin
        ): com.badlogic.gdx.scenes.scene2d.ui.Table {
            val row = com.badlogic.gdx.scenes.scene2d.ui.Table(skin)
            row.left()
            // Without the icon file, the row shows only the value.
            if (Gdx.files.internal(iconPath).exists()) {
                val img = Image(TextureRegionDrawable(TextureRegion(Texture(iconPath))))
                img.setSize(statIconSize, statIconSize)
                row.add(img).padRight(6f).left()
            }
            row.add(labelWithOutline(value, false, skin, statFontScale)).left()
            return row
        }

        /** Разделитель */
        private fun separator(): Image {
            return Image(DrawUtils.generateDrawableColor(Color(0.22f, 0.22f, 0.24f, 1f))).apply {
                setSize(1f, 2f)
            }
        }
    }}
