/*
 * Builds a modal, fixed-size dialog that lists weapon upgrade chains as rows of item icons joined
 * by dashes, grouped under section headings. The static RECIPE_SECTIONS table drives init. Each
 * section adds a heading, and each chain adds an optional subtitle and a sideways-scrolling row
 * made by buildChainRow, all inside one vertically scrolling pane. Every step looks up its name
 * and image in ItemsRepo and falls back to the raw code or a substitute image when the lookup
 * throws. Clicking an icon calls showWeaponInfo, which opens a second ClosableDialog on the same
 * stage with that item's name and description.
 */
package com.belvofen.pzocore.ui.dialogs

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.utils.DrawUtils

/**
 * Справочник цепочек модификации оружия: `base — mod1 — mod2`.
 */
class WeaponModifyRecipesDialog(
    private val skin: Skin
) : ClosableDialog("Рецепты модификаций", skin) {

    /**
     * Background tints for the whole content area and for each icon cell, as RGB in 0..1 with
     * alpha 0.98, so both are slightly translucent.
     */
    private val stalkerBg = Color(0.17f, 0.15f, 0.13f, 0.98f)
    private val stalkerCell = Color(0.11f, 0.09f, 0.08f, 0.98f)
    /**
     * One displayed chain: an optional subtitle drawn above it (null draws nothing) and the
     * ordered item codes, each rendered as an icon cell.
     */
    private data class ChainRow(
        val subtitle: String?,
        val steps: List<String>
    )

    /**
     * A heading and its chains, which are drawn under it in list order.
     */
    private data class Section(
        val title: String,
        val chains: List<ChainRow>
    )

    companion object {
        // Icon edge in pixels, used both for the image's own size and for the size of its table
        // cell.
        private const val ICON = 44f

        // Item codes here are not checked until render time, where unknown ones fall back. A code
        // may repeat across chains: weapon_ak107_mod_1 sits in the main AK-107 row and also starts
        // both branch rows, so it is drawn three times.
        private val RECIPE_SECTIONS = listOf(
            Section(
                title = "Пистолеты",
                chains = listOf(
                    ChainRow(null, listOf("weapon_pistolet_1", "weapon_pistolet_1_mod")),
                    ChainRow(null, listOf("weapon_pistolet_2", "weapon_pistolet_2_mod")),
                    ChainRow(null, listOf("weapon_pistolet_3", "weapon_pistolet_3_mod")),
                    ChainRow(null, listOf("weapon_pistolet_4", "weapon_pistolet_4_mod"))
                )
            ),
            Section(
                title = "Автомат (АК)",
                chains = listOf(
                    ChainRow(
                        null,
                        listOf(
                            "weapon_avtomat_1",
                            "weapon_avtomat_1_mod",
                            "weapon_avtomat_1_mod_2",
                            "weapon_avtomat_1_mod_3",
                            "weapon_rpd"
                        )
                    )
                )
            ),
            Section(
                title = "Автомат (М4А1)",
                chains = listOf(
                    ChainRow(
                        null,
                        listOf(
                            "weapon_avtomat_2",
                            "weapon_avtomat_2_mod",
                            "weapon_avtomat_2_mod_2",
                            "weapon_avtomat_2_mod_3"
                        )
                    )
                )
            ),
            Section(
                title = "Автомат (FN-2000)",
                chains = listOf(
                    ChainRow(
                        null,
                        listOf(
                            "weapon_avtomat_3",
                            "weapon_avtomat_3_mod",
                            "weapon_avtomat_3_mod_3"
                        )
                    )
                )
            ),
            Section(
                title = "АК-107",
                chains = listOf(
                    ChainRow(
                        "Основная ветка до «Гексагона»",
                        listOf(
                            "weapon_ak107",
                            "weapon_ak107_mod_1",
                            "weapon_ak107_mod_2",
                            "weapon_ak107_mod_3",
                            "weapon_ak107_hexagon"
                        )
                    ),
                    ChainRow(
                        "Камуфляж «Город» (с М1)",
                        listOf(
                            "weapon_ak107_mod_1",
                            "weapon_ak107_city_mod_3"
                        )
                    ),
                    ChainRow(
                        "Камуфляж «Лес» (с М1)",
                        listOf(
                            "weapon_ak107_mod_1",
                            "weapon_ak107_forest_mod_3"
                        )
                    )
                )
            )
        )
    }

    init {
        isModal = true
        isMovable = false
        // Empties the button row, so no action buttons appear below the content.
        buttonTable.clearChildren()

        contentTable.background = DrawUtils.generateDrawableColor(stalkerBg)
        contentTable.pad(12f)

        // These fixed sizes also size the outer pane: 720 - 60 and 520 - 80 give it 660 by 440.
        val prefW = 720f
        val prefH = 520f
        setSize(prefW, prefH)

        val scrollInner = Table()
        scrollInner.top().left()
        // Every cell added to this table fills the width and hugs the left, so headings, subtitles
        // and chain rows line up in one column.
        scrollInner.defaults().growX().left()

        for (section in RECIPE_SECTIONS) {
            val sectionLabel = Label(section.title, skin).apply {
                setFontScale(1.12f)
                setAlignment(Align.left)
                color = Color(0.92f, 0.88f, 0.78f, 1f)
            }
            // Each add(...).row() ends the table row, so every heading, subtitle and chain sits on
            // its own line.
            scrollInner.add(sectionLabel).left().padTop(10f).padBottom(6f).row()

            for (chain in section.chains) {
                // Only a non-null subtitle adds a line; with null, the chain row follows the
                // heading or the previous chain directly.
                chain.subtitle?.let { text ->
                    val sub = Label(text, skin).apply {
                        setFontScale(0.92f)
                        setAlignment(Align.left)
                        color = Color(0.72f, 0.78f, 0.85f, 1f)
                    }
                    scrollInner.add(sub).left().padBottom(4f).row()
                }
                val rowTable = buildChainRow(chain.steps)
                // Each chain scrolls only on x, so a long chain such as the five-step AK row
                // scrolls sideways instead of widening the list. Its scroll bars stay visible.
                val rowScroll = ScrollPane(rowTable, skin).apply {
                    setScrollingDisabled(false, true)
                    setFadeScrollBars(false)
                    setOverscroll(false, false)
                }
                // Each chain row is kept at least 92 pixels tall, with 10 pixels below it.
                scrollInner.add(rowScroll).growX().minHeight(92f).padBottom(10f).row()
            }
        }

        // The outer pane scrolls only on y, the reverse of the per-chain panes, so vertical
        // movement goes through the whole list.
        val outerScroll = ScrollPane(scrollInner, skin).apply {
            setScrollingDisabled(true, false)
            setFadeScrollBars(false)
            setOverscroll(false, false)
        }
        contentTable.add(outerScroll).grow().width(prefW - 60f).height(prefH - 80f)
    }

    /**
     * For n steps this adds n icon cells and n-1 dash labels, because a dash goes before every
     * step except the first. For example, three steps give cell, dash, cell, dash, cell. An empty
     * list returns an empty table.
     */
    private fun buildChainRow(steps: List<String>): Table {
        val row = Table()
        row.defaults().pad(4f)
        row.left()
        steps.forEachIndexed { idx, typeItem ->
            if (idx > 0) {
                row.add(
                    Label(" — ", skin).apply {
                        setFontScale(1.2f)
                        setAlignment(Align.center)
                        color = Color(0.75f, 0.72f, 0.65f, 1f)
                    }
                ).padBottom(18f)
            }
            val cell = Table()
            cell.background = DrawUtils.generateDrawableColor(stalkerCell)
            cell.pad(6f)
            // The listener captures this step's code, so each icon opens the info for its own
            // item.
            val img = getImageSafe(typeItem).apply {
                setSize(ICON, ICON)
                addListener(object : ClickListener() {
                    override fun clicked(event: InputEvent?, x: Float, y: Float) {
                        showWeaponInfo(typeItem)
                        super.clicked(event, x, y)
                    }
                })
            }
            val nameLabel = Label(displayNameFor(typeItem), skin).apply {
                setFontScale(0.68f)
                setWrap(true)
                setAlignment(Align.center)
                color = Color(0.9f, 0.9f, 0.88f, 1f)
            }
            cell.add(img).size(ICON, ICON).row()
            // A wrapping Label needs a fixed width, so 108 lets long names break onto several
            // lines.
            cell.add(nameLabel).width(108f)
            // top() aligns the cells to the row's top, so cells whose names wrap to different line
            // counts still start at the same height.
            row.add(cell).top()
        }
        return row
    }

    /**
     * When the lookup throws, the code string itself is returned, so an unknown item still shows
     * as text.
     */
    private fun displayNameFor(typeItem: String): String {
        return try {
            ItemsRepo.getByCode(typeItem).name
        } catch (_: Throwable) {
            typeItem
        }
    }

    /**
     * Unknown codes get the image for "item_chertezh". That fallback call has no guard, so if it
     * also throws, the exception leaves buildChainRow and init.
     */
    private fun getImageSafe(typeItem: String): Image {
        return try {
            ItemsRepo.getImage(typeItem)
        } catch (_: Throwable) {
            ItemsRepo.getImage("item_chertezh")
        }
    }

    /**
     * Does nothing if this dialog has no stage or the lookup throws. Otherwise it shows the
     * description, wrapped at 340 pixels wide, under the item's name as the title.
     */
    private fun showWeaponInfo(typeItem: String) {
        val stage = getStage() ?: return
        val tpl = try {
            ItemsRepo.getByCode(typeItem)
        } catch (_: Throwable) {
            return
        }
        val infoDialog = ClosableDialog(tpl.name, skin).apply {
            isMovable = false
            contentTable.pad(12f)
            contentTable.add(
                Label(tpl.description, skin).apply {
                    setWrap(true)
                    setAlignment(Align.left)
                }
            ).width(340f)
        }
        // The info dialog is added to the same stage, on top of this modal dialog.
        infoDialog.show(stage)
    }
}
