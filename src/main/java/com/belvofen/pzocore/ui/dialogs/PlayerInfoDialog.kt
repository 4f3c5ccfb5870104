/*
 * Builds a modal dialog about another player, with an equipment ring around the character's idle
 * frame, a stats panel and buttons for exchange, a squad invite and a private message. setWindow
 * first fills both panels from the local Player object and sends a GetPlayerInfoRequestBin. act
 * then polls gameState.viewedPlayerInfo every frame, and when the pending id matches targetId it
 * rebuilds both panels from the response and clears those shared fields. The last applied response
 * is kept as a snapshot, so clicking an equipped item opens a read-only preview that mixes
 * template stats with that player's effective numbers. Cell geometry comes from slotPositions and
 * the companion constants, and stat icon textures are cached in the companion.
 */
package com.belvofen.pzocore.ui.dialogs

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Stack
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.TextField
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Scaling
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.mapobjects.units.Player
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzocore.repos.SkillsRepo
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.ui.hud.Hud
import com.belvofen.pzocore.utils.DrawUtils
import com.belvofen.pzocore.utils.ItemWeight
import com.belvofen.pzocore.utils.MobileUi
import com.belvofen.pzocore.utils.NicknameColors
import com.belvofen.pzocore.utils.Sounds
import com.belvofen.pzocore.utils.WeaponStatsUi
import com.belvofen.pzoprotocol.GetPlayerInfoRequestBin
import com.belvofen.pzoprotocol.GetPlayerInfoResponseBin
import com.belvofen.pzoprotocol.postal.MessageToPlayerResponseBin
import com.belvofen.pzoresources.items.Impl

/**
 * onSuggestExchange and onSuggestSquad receive the target player's id, and the squad callback
 * defaults to a no-op. The title starts empty and is replaced in init, in setWindow and again on
 * each applied server response.
 */
class PlayerInfoDialog(
    skin: Skin,
    private val gameState: GameState,
    private val hud: Hud,
    private val onSuggestExchange: (Int) -> Unit,
    private val onSuggestSquad: (Int) -> Unit = {}
) : ClosableDialog("", skin) {

    // The same Group instance is reused: both wear builders clear it and re-add children. Because
    // setWindow has already placed it in the left column, a rebuild from the response appears
    // without laying out contentTable again.
    private val wearGroup = Group().apply { }
    // Also reused and cleared by both stats builders. childrenOnly lets its children receive
    // touches while the table itself catches none.
    private val statsTable = Table(skin).apply {
        top().left()
        defaults().padTop(3f).padBottom(3f).padLeft(3f).padRight(3f).left()
        setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.childrenOnly)
    }
    // Cleared and refilled on every setWindow call, so reopening the dialog does not stack
    // duplicate buttons.
    private val buttonsTable = Table(skin).apply {
        defaults().padTop(3f).padBottom(3f).padLeft(3f).padRight(3f).left()
    }
    /** Последний полный ответ сервера — для предпросмотра чужих вещей. */
    private var lastPlayerInfoSnapshot: GetPlayerInfoResponseBin? = null
    // The button listeners read this at click time instead of capturing the player, so they always
    // act on the current target.
    private var targetPlayer: Player? = null
    // -1 means no target yet. act ignores pending responses until setWindow stores a non-negative
    // id here.
    private var targetId = -1
    private val statIconSize = 20f

    // contentTable starts empty and top-left aligned, and setWindow fills it. "Игрок" stays as the
    // title until setWindow writes the player's name.
    init {
        isModal = true
        contentTable.clearChildren()
        contentTable.top().left()
        contentTable.defaults().pad(0f)
        contentTable.padLeft(10f)
        titleLabel.setText("Игрок")
    }

    /** Позиции ячеек вокруг центра, в котором рисуется персонаж. */
    private fun slotPositions(): List<Pair<String, FloatArray>> {
        // With w=220 and c=96 the centre square starts at cx=cy=62. For a CELL_SIZE of 40 this
        // gives armor (90,164), gun (164,90), gloves (16,90), boots (90,16), and artifacts at the
        // corners (16,16), (16,164), (164,16) and (164,164). Y grows upward in scene2d, so armor
        // is above the figure and boots below it. Cells stay inside the group only while CELL_SIZE
        // ≤ 56, since 164 + 56 = 220.
        val w = WEAR_GROUP_SIZE
        val c = CENTER_SIZE
        val cx = (w - c) / 2f
        val cy = (w - c) / 2f
        val g = SLOT_GAP
        val half = CELL_SIZE / 2f
        // CELL_SIZE is a getter backed by MobileUi, so positions are recomputed on every call and
        // follow the current grid size.
        return listOf(
            "armor" to floatArrayOf(cx + c / 2f - CELL_SIZE / 2f, cy + c + g),
            "gun" to floatArrayOf(cx + c + g, cy + c / 2f - half),
            "gloves" to floatArrayOf(cx - CELL_SIZE - g, cy + c / 2f - half),
            "boots" to floatArrayOf(cx + c / 2f - half, cy - CELL_SIZE - g),
            "artifact1" to floatArrayOf(cx - CELL_SIZE - g, cy - CELL_SIZE - g),
            "artifact2" to floatArrayOf(cx - CELL_SIZE - g, cy + c + g),
            "artifact3" to floatArrayOf(cx + c + g, cy - CELL_SIZE - g),
            "artifact4" to floatArrayOf(cx + c + g, cy + c + g)
        )
    }

    // A 1‑px dark grey frame (CELL_BORDER) around a black interior. Touch is disabled, so empty
    // slots never absorb clicks.
    private fun makeEmptyCell(): Group {
        val g = Group().apply {
            setSize(CELL_SIZE, CELL_SIZE)
            touchable = com.badlogic.gdx.scenes.scene2d.Touchable.disabled
        }
        val bg = Image(DrawUtils.generateDrawableColor(Color.DARK_GRAY)).apply { setPosition(0f, 0f); setSize(CELL_SIZE, CELL_SIZE) }
        val inner = Image(DrawUtils.generateDrawableColor(Color.BLACK)).apply { setPosition(CELL_BORDER, CELL_BORDER); setSize(CELL_SIZE - CELL_BORDER * 2f, CELL_SIZE - CELL_BORDER * 2f) }
        g.addActor(bg); g.addActor(inner)
        return g
    }

    // Draws the same frame as an empty cell, then the item icon centred by CELL_PAD. The cell is
    // touchable only when a click handler is given. Otherwise childrenOnly applies, and since no
    // child has listeners the cell reacts to nothing.
    private fun makeCellWithIcon(typeItem: String, onClick: (() -> Unit)? = null): Group {
        val g = Group().apply { setSize(CELL_SIZE, CELL_SIZE) }
        g.touchable = if (onClick != null) com.badlogic.gdx.scenes.scene2d.Touchable.enabled else com.badlogic.gdx.scenes.scene2d.Touchable.childrenOnly
        val bg = Image(DrawUtils.generateDrawableColor(Color.DARK_GRAY)).apply { setPosition(0f, 0f); setSize(CELL_SIZE, CELL_SIZE) }
        val inner = Image(DrawUtils.generateDrawableColor(Color.BLACK)).apply { setPosition(CELL_BORDER, CELL_BORDER); setSize(CELL_SIZE - CELL_BORDER * 2f, CELL_SIZE - CELL_BORDER * 2f) }
        g.addActor(bg); g.addActor(inner)
        // If the image lookup throws, the cell keeps only its frame but still keeps any click
        // listener added below.
        try {
            val img = ItemsRepo.getImage(typeItem)
            g.addActor(Image(img.drawable).apply {
                setSize(ICON_SIZE, ICON_SIZE)
                setPosition(CELL_PAD, CELL_PAD)
            })
        } catch (_: Exception) { }
        if (onClick != null) {
            g.addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    // The click sound plays before the handler runs, so it is heard even when the
                    // handler returns early.
                    Sounds.playClick(); onClick(); super.clicked(event, x, y)
                }
            })
        }
        return g
    }

    /** Только просмотр чужого предмета из нательной экипировки (без действий с сервером). */
    private fun openReadOnlyItemInfo(typeItem: String, slot: String = "") {
        // Blank codes and codes ItemsRepo cannot resolve end here silently, so nothing opens. The
        // item is created from the template only, so its fields are template values, not the other
        // player's instance.
        if (typeItem.isBlank()) return
        val tpl = try {
            ItemsRepo.getByCode(typeItem)
        } catch (_: Exception) {
            return
        }
        val item = tpl.createItem(0)
        // When this dialog is not on a stage there is nowhere to show the preview, so nothing
        // happens.
        val st = stage ?: return
        // The snapshot is null until the first server response is applied, and the text builder
        // then leaves out every per-player section.
        val r = lastPlayerInfoSnapshot
        val body = buildForeignItemPreviewText(item, r, slot)
        // A throwaway child dialog: a 110×110 icon above a wrapped label in a scroll pane.
        // Horizontal scrolling is disabled so the label wraps at 300 px and scrolls vertically
        // past 300 px. Clearing buttonTable leaves it with no bottom buttons.
        object : com.belvofen.pzocore.ui.ClosableDialog(tpl.name, skin) {
            init {
                isModal = true
                contentTable.pad(10f)
                contentTable.add(Image(ItemsRepo.getImage(typeItem).drawable)).size(110f, 110f)
                    .padBottom(8f).row()
                val lbl = Label(body, skin).apply {
                    setWrap(true)
                    setAlignment(Align.topLeft)
                }
                val scroll = ScrollPane(lbl, skin).apply {
                    setFadeScrollBars(false)
                    setOverscroll(false, false)
                    setScrollingDisabled(true, false)
                }
                contentTable.add(scroll).width(300f).maxHeight(300f).row()
                buttonTable.clearChildren()
            }
        }.show(st)
    }

    // Input is a comma-separated id list. For example, "3, x,7" trims to "3","x","7", drops "x",
    // and maps 3 and 7 to skill names, or to "Перк #id" for unknown ids. A non-blank input with no
    // numeric tokens, such as ",,", gives an empty string rather than the dash.
    private fun formatLearnedSkillNames(idsCsv: String): String {
        if (idsCsv.isBlank()) return "—"
        return idsCsv.split(',')
            .mapNotNull { it.trim().toIntOrNull() }
            .map { id -> SkillsRepo.skillsById[id]?.name ?: "Перк #$id" }
            .joinToString(", ")
    }

    // The server encodes state in the seconds value: -2 means not started, -1 means an empty slot
    // and 0 means expired. Any other value, including other negatives, is printed as remaining
    // seconds.
    private fun formatArtifactChargeRemain(sec: Int): String = when (sec) {
        -2 -> "Заряд не начат."
        -1 -> "Слот пуст."
        0 -> "Заряд истёк."
        else -> "Осталось заряда: ~$sec с"
    }

    // Always starts with the template description and ends with the weight. The per-stalker combat
    // block is added only for weapons with a snapshot and slot "gun". The armor totals appear
    // whenever a snapshot exists, whatever the slot. Artifact charge needs both a snapshot and an
    // artifact1–4 slot key. Other item types get only description and weight.
    private fun buildForeignItemPreviewText(item: Impl, r: GetPlayerInfoResponseBin?, slot: String): String {
        val sb = StringBuilder(item.template.description)
        when (item) {
            is Impl.Weapon -> {
                val w = item.template
                sb.append("\n\n").append(WeaponStatsUi.caliberLine(w.gunType))
                sb.append("\n— Характеристики предмета —")
                sb.append("\nУрон (база): ").append(WeaponStatsUi.baseDamageForDisplay(w))
                // String.format uses the default locale, so the decimal separator may be a comma
                // on some devices.
                sb.append("\nИнтервал выстрела: ").append("%.2f".format(w.fireRate)).append(" с")
                sb.append("\nРадиус (база): ").append(w.dalnostrel)
                sb.append("\nОбойма: ").append(w.oboima).append(" патр.")
                sb.append("\nПерезарядка (база): ").append("%.2f".format(WeaponStatsUi.baseReloadSeconds(w))).append(" с")
                sb.append("\nПрочность: ").append(item.dur).append("/").append(item.durMax)
                if (r != null && slot == "gun") {
                    sb.append("\n\n— У этого сталкера в бою —")
                    // These values come from the server response, not the template, so they
                    // include everything the server counted for this player.
                    sb.append("\nУрон выстрела: ").append("%.1f".format(r.weaponDamageEffective))
                    sb.append("\nИнтервал при удержании: ").append("%.2f".format(r.weaponFireRateSec)).append(" с")
                    sb.append("\nРадиус стрельбы: ").append(r.weaponRange)
                    sb.append("\nПерезарядка: ").append("%.2f".format(r.weaponReloadSec)).append(" с")
                    // accuracy and critChance are fractions scaled to percent here: 0.85 becomes
                    // "85", and a critChance of 0.125 becomes "12.5".
                    sb.append("\nМеткость: ").append("%.0f".format(r.accuracy * 100f)).append("%")
                    sb.append("\nШанс крита: ").append("%.1f".format(r.critChance * 100f)).append("%")
                    sb.append("\nСила крита: ×").append("%.2f".format(r.critMultiplier))
                }
            }
            is Impl.Armor -> {
                val a = item.template
                sb.append("\n\n— Параметры костюма —")
                sb.append("\nФиз.: ").append(a.fizarmor)
                sb.append(", электро: ").append(a.ellarmor)
                sb.append(", пулестойкость: ").append(a.pullarmor)
                sb.append("\nПрочность: ").append(item.dur).append("/").append(item.durMax)
                if (r != null) {
                    sb.append("\n\n— Итого на персонаже (броня + артефакты + перки) —")
                    sb.append("\nФиз.: ").append(r.armorFiz)
                    sb.append(", электро: ").append(r.armorEll)
                    sb.append(", пулестойкость: ").append(r.armorPull)
                }
            }
            is Impl.Artifact -> {
                // Maps the slot key to that slot's charge field. It yields null without a snapshot
                // or for any other key, such as the default "".
                val charge = when (slot) {
                    "artifact1" -> r?.artifact1ChargeRemainSec
                    "artifact2" -> r?.artifact2ChargeRemainSec
                    "artifact3" -> r?.artifact3ChargeRemainSec
                    "artifact4" -> r?.artifact4ChargeRemainSec
                    else -> null
                }
                // A null charge means the data is unavailable, not that the slot is empty. An
                // empty slot comes from the server as -1.
                if (charge != null) {
                    sb.append("\n\n").append(formatArtifactChargeRemain(charge))
                } else {
                    sb.append("\n\nЗаряд: данные недоступны (обновите окно).")
                }
            }
            else -> {}
        }
        val wk = ItemWeight.getWeightKg(item)
        sb.append("\n\nВес: ").append("%.2f".format(wk)).append(" кг")
        return sb.toString()
    }

    // Local fallback shown before the server answers. From Player only the gun is known, so the
    // other seven slots are always empty cells here. If getPlayerIdleFrame returns null, the
    // centre stays blank.
    private fun buildWearBlock(player: Player) {
        wearGroup.clearChildren()
        wearGroup.setSize(WEAR_GROUP_SIZE, WEAR_GROUP_SIZE)
        val renderId = player.skin
        val tex = gameState.getPlayerIdleFrame(renderId)
        val w = WEAR_GROUP_SIZE
        val c = CENTER_SIZE
        val cx = (w - c) / 2f
        val cy = (w - c) / 2f
        if (tex != null) {
            val img = Image(TextureRegionDrawable(tex)).apply { setScaling(Scaling.fit); setSize(c, c); setPosition(cx, cy) }
            wearGroup.addActor(img)
        }
        val items: Map<String, String?> = mapOf(
            "armor" to null,
            "gun" to player.gunType?.takeIf { it.isNotEmpty() },
            "gloves" to null,
            "boots" to null,
            "artifact1" to null,
            "artifact2" to null,
            "artifact3" to null,
            "artifact4" to null
        )
        slotPositions().forEach { (key, pos) ->
            val typeItem = items[key]
            val cell = if (typeItem != null && typeItem.isNotEmpty()) {
                // If building the icon cell throws, an empty cell takes its place so the ring
                // stays complete.
                try { makeCellWithIcon(typeItem) { openReadOnlyItemInfo(typeItem, "gun") } } catch (_: Exception) { makeEmptyCell() }
            } else makeEmptyCell()
            cell.setPosition(pos[0], pos[1])
            wearGroup.addActor(cell)
        }
    }

    // Same layout as buildWearBlock, but all eight slots come from the response. Empty strings
    // become null and so become empty cells. Each cell passes its own slot key, so the preview
    // shows the combat block or the charge that matches that slot.
    private fun buildWearBlockFromResponse(r: GetPlayerInfoResponseBin) {
        wearGroup.clearChildren()
        wearGroup.setSize(WEAR_GROUP_SIZE, WEAR_GROUP_SIZE)
        // An empty skin string falls back to the "default" render id.
        val renderId = r.skin.ifEmpty { "default" }
        val tex = gameState.getPlayerIdleFrame(renderId)
        val w = WEAR_GROUP_SIZE
        val c = CENTER_SIZE
        val cx = (w - c) / 2f
        val cy = (w - c) / 2f
        if (tex != null) {
            val img = Image(TextureRegionDrawable(tex)).apply { setScaling(Scaling.fit); setSize(c, c); setPosition(cx, cy) }
            wearGroup.addActor(img)
        }
        val items: Map<String, String?> = mapOf(
            "armor" to r.armorType.takeIf { it.isNotEmpty() },
            "gun" to r.gunType.takeIf { it.isNotEmpty() },
            "gloves" to r.glovesType.takeIf { it.isNotEmpty() },
            "boots" to r.bootsType.takeIf { it.isNotEmpty() },
            "artifact1" to r.artifact1Type.takeIf { it.isNotEmpty() },
            "artifact2" to r.artifact2Type.takeIf { it.isNotEmpty() },
            "artifact3" to r.artifact3Type.takeIf { it.isNotEmpty() },
            "artifact4" to r.artifact4Type.takeIf { it.isNotEmpty() }
        )
        slotPositions().forEach { (key, pos) ->
            val typeItem = items[key]
            val cell = if (typeItem != null) {
                try { makeCellWithIcon(typeItem) { openReadOnlyItemInfo(typeItem, key) } } catch (_: Exception) { makeEmptyCell() }
            } else makeEmptyCell()
            cell.setPosition(pos[0], pos[1])
            wearGroup.addActor(cell)
        }
    }

    /** Лейбл с чёрной обводкой через 4 тени. */
    private fun outlineLayer(l: Label, dx: Float, dy: Float) = Container(l).padLeft(dx).padBottom(dy)

    // "Bold" only scales the font by 1.08: size 0.95 bold gives 1.026. Four dark copies offset by
    // one pixel left, right, down and up are added first, and the white label last, so the Stack
    // draws it on top.
    private fun labelWithOutline(text: String, bold: Boolean, size: Float = 0.95f): Actor {
        val s = size * (if (bold) 1.08f else 1f)
        val main = Label(text, skin).apply { color = Color.WHITE; setFontScale(s) }
        val outline = Color(0f, 0f, 0f, 0.9f)
        val st = Stack()
        st.addActor(outlineLayer(Label(text, skin).apply { color = outline; setFontScale(s) }, -1f,  0f))
        st.addActor(outlineLayer(Label(text, skin).apply { color = outline; setFontScale(s) },  1f,  0f))
        st.addActor(outlineLayer(Label(text, skin).apply { color = outline; setFontScale(s) },  0f, -1f))
        st.addActor(outlineLayer(Label(text, skin).apply { color = outline; setFontScale(s) },  0f,  1f))
        st.addActor(main)
        return st
    }

    // The name is bold with a trailing space as the gap, and the value is regular weight.
    private fun statRow(name: String, value: String): Table {
        val row = Table(skin).apply { left() }
        row.add(labelWithOutline("$name ", true)).left()
        row.add(labelWithOutline(value, false)).left()
        return row
    }

    /** Строка статистики с иконкой перед значением. */
    private fun statRowWithIcon(iconPath: String, value: String): Table {
        val row = Table(skin).apply { left() }
        if (Gdx.files.internal(iconPath).exists()) {
            row.add(Image(TextureRegionDrawable(TextureRegion(statIconTexture(iconPath)))).apply { setSize(statIconSize, statIconSize) }).padRight(4f).left()
        }
        row.add(labelWithOutline(value, false)).left()
        return row
    }

    // The caption is a plain muted Label at scale 0.68 with no outline, followed by the outlined
    // value at 0.84, both nested in one inner row beside the icon.
    private fun combatStatLine(iconPath: String, caption: String, value: String): Table {
        val row = Table(skin).apply { left() }
        if (Gdx.files.internal(iconPath).exists()) {
            row.add(Image(TextureRegionDrawable(TextureRegion(statIconTexture(iconPath)))).apply {
                setSize(statIconSize, statIconSize)
            }).padRight(3f).left()
        }
        val capRow = Table(skin).apply { left() }
        capRow.add(Label("$caption  ", skin).apply {
            color = Color(0.68f, 0.66f, 0.6f, 1f)
            setFontScale(0.68f)
        }).left()
        capRow.add(labelWithOutline(value, false, 0.84f)).left()
        row.add(capRow).left()
        return row
    }

    // 2×292 px in SEP_COLOR, which is a new Color on every access.
    private fun sepVerticalTall(): Image =
        Image(DrawUtils.generateDrawableColor(SEP_COLOR)).apply { setSize(2f, 292f) }

    // Created 1×1. The cell's growX and height(1) stretch it into a full-width line.
    private fun sepHorizontal(): Image =
        Image(DrawUtils.generateDrawableColor(Color(0.12f, 0.12f, 0.12f, 1f))).apply { setSize(1f, 1f) }

    // Placeholder panel from local data. Negative life is shown as 0 and maxLife at least 1, so
    // "−5 / 0" becomes "0 / 1". Defense is a dash because Player gives no armor values here.
    private fun buildStatsPanel(player: Player) {
        statsTable.clearChildren()
        val hp = player.life.life.toInt().coerceAtLeast(0)
        val maxHp = player.life.maxLife.toInt().coerceAtLeast(1)
        val stamina = player.stamina
        statsTable.add(statRow("Имя", player.name)).left().row()
        statsTable.add(statRowWithIcon("ui/iconhp.png", "$hp / $maxHp")).left().row()
        statsTable.add(statRowWithIcon("ui/iconstamina.png", stamina.toString())).left().row()
        statsTable.add(labelWithOutline("Защита", true)).left().row()
        statsTable.add(labelWithOutline("—", false)).left().padLeft(8f).row()
    }

    // Also sets the title to the server's name, keeping the colour set in setWindow. The layout
    // has two columns, general and combat, split by a tall separator, with the perk list below a
    // horizontal rule.
    private fun buildStatsPanelFromResponse(r: GetPlayerInfoResponseBin) {
        statsTable.clearChildren()
        titleLabel.setText(r.name)

        val general = Table(skin).apply {
            top().left()
            defaults().pad(2f).left()
        }
        general.add(labelWithOutline("Общее", true)).left().row()
        val nameRow = Table(skin).apply { left() }
        nameRow.add(labelWithOutline("Имя ", true)).left()
        nameRow.add(labelWithOutline(r.name, false)).left()
        // The crown appears only when premium is active and one of the crown textures loaded.
        // Otherwise the name row simply has no icon.
        if (r.premiumActive) {
            premiumCrownTex?.let { crown ->
                nameRow.add(Image(TextureRegionDrawable(TextureRegion(crown))).apply { setSize(14f, 14f) })
                    .padLeft(4f).left()
            }
        }
        general.add(nameRow).left().row()
        general.add(statRow("Уровень", r.level.toString())).left().row()
        val hp = r.life.toInt().coerceAtLeast(0)
        val maxHp = r.maxLife.toInt().coerceAtLeast(1)
        general.add(statRowWithIcon("ui/iconhp.png", "$hp / $maxHp")).left().row()
        general.add(statRowWithIcon("ui/iconstamina.png", r.stamina.toString())).left().row()
        val f = r.armorFiz
        val e = r.armorEll
        val p = r.armorPull
        general.add(labelWithOutline("Защита", true)).left().padTop(2f).row()
        // A dash appears only when all three values are zero. If any is non-zero, all three rows
        // are shown, zeros included.
        if (f == 0 && e == 0 && p == 0) {
            general.add(labelWithOutline("—", false)).left().padLeft(4f).row()
        } else {
            general.add(statRowWithIcon("ui/iconmutant.png", f.toString())).left().padLeft(4f).row()
            general.add(statRowWithIcon("ui/iconelectro.png", e.toString())).left().padLeft(4f).row()
            general.add(statRowWithIcon("ui/iconpulestoy.png", p.toString())).left().padLeft(4f).row()
        }

        val combat = Table(skin).apply {
            top().left()
            defaults().pad(2f).left()
        }
        combat.add(labelWithOutline("Огонь", true)).left().row()
        combat.add(combatStatLine("ui/icon_combat_damage.png", "Урон", "%.0f".format(r.weaponDamageEffective))).left().row()
        combat.add(combatStatLine("ui/icon_combat_range.png", "Дальн.", r.weaponRange.toString())).left().row()
        combat.add(combatStatLine("ui/icon_combat_reload.png", "Перезар.", "%.2f с".format(r.weaponReloadSec))).left().row()
        combat.add(combatStatLine("ui/icon_combat_rof.png", "Выстр.", "%.2f с".format(r.weaponFireRateSec))).left().row()
        // %% prints a literal percent sign, so an accuracy of 0.9 shows "90%".
        combat.add(combatStatLine("ui/icon_combat_accuracy.png", "Метк.", "%.0f%%".format(r.accuracy * 100f))).left().row()
        // For example, critChance 0.05 and critMultiplier 1.5 give "5% ×1.5".
        combat.add(combatStatLine("ui/icon_combat_crit.png", "Крит", "%.0f%% ×%.1f".format(r.critChance * 100f, r.critMultiplier))).left().row()
        // The ×0.9 text is fixed in the UI and is shown whenever the flag is set, not read from
        // the response.
        if (r.thickSkin) {
            combat.add(combatStatLine("ui/icon_combat_thickskin.png", "Кожа", "×0.9")).left().row()
        }
        combat.add(combatStatLine("ui/icon_combat_speed.png", "Ход/бег", "%.0f / %.0f".format(r.walkSpeed, r.runSpeed))).left().row()

        val columns = Table(skin).apply { top().left() }
        // Column widths are fixed constants, so long values wrap or clip instead of widening the
        // panel.
        columns.add(general).top().width(STATS_COL_GENERAL_W)
        columns.add(sepVerticalTall()).width(2f).padLeft(6f).padRight(6f)
        columns.add(combat).top().width(STATS_COL_COMBAT_W)
        statsTable.add(columns).growX().top().left().row()

        statsTable.add(sepHorizontal()).height(1f).growX().padTop(8f).padBottom(4f).row()
        statsTable.add(labelWithOutline("Перки", true)).left().row()
        val perksLabel = Label(formatLearnedSkillNames(r.learnedSkillIds), skin).apply {
            color = Color(0.9f, 0.88f, 0.82f, 1f)
            setWrap(true)
            setFontScale(0.78f)
        }
        statsTable.add(perksLabel).width(468f).left().row()
    }

    // Resets the snapshot and the shared pending response before sending the request, so data left
    // from an earlier open is not applied. It then builds the local placeholders, sends the
    // request and lays out the content. The server's answer is applied later by act.
    fun setWindow(player: Player) {
        targetPlayer = player
        targetId = player.id
        lastPlayerInfoSnapshot = null
        gameState.viewedPlayerInfo = null
        gameState.viewedPlayerId = -1
        titleLabel.setText(player.name)
        // The colour is derived from the name by NicknameColors, and later title updates change
        // only the text.
        titleLabel.setColor(NicknameColors.color(player.name))

        buildWearBlock(player)
        buildStatsPanel(player)

        // The reply is asynchronous. act applies it once gameState reports a response whose id
        // matches targetId.
        gameState.connection.send(GetPlayerInfoRequestBin(player.id))

        contentTable.clearChildren()
        val leftTable = Table().apply { top().left() }
        leftTable.add(wearGroup).size(WEAR_GROUP_SIZE, WEAR_GROUP_SIZE).padBottom(8f).row()

        // Exchange and squad call their callback and then close this dialog. "Написать в ЛС" opens
        // a child dialog and leaves this one open. Each listener does nothing if targetPlayer is
        // null.
        buttonsTable.clearChildren()
        buttonsTable.add(TextButton("Предложить обмен", skin).apply {
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    Sounds.playClick()
                    targetPlayer?.let { p ->
                        onSuggestExchange(p.id)
                        hide()
                    }
                    super.clicked(event, x, y)
                }
            })
        }).growX().left().row()
        buttonsTable.add(TextButton("Пригласить в отряд", skin).apply {
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    Sounds.playClick()
                    targetPlayer?.let { p ->
                        onSuggestSquad(p.id)
                        hide()
                    }
                }
            })
        }).growX().left().row()
        buttonsTable.add(TextButton("Написать в ЛС", skin).apply {
            addListener(object : ClickListener() {
                override fun clicked(event: InputEvent?, x: Float, y: Float) {
                    Sounds.playClick()
                    targetPlayer?.let { openPrivateMessageDialog(it) }
                }
            })
        }).growX().left().row()
        leftTable.add(buttonsTable).left().row()

        // Row layout: the left column holds the wear ring and buttons, then a 2×390 separator,
        // then the stats column at STATS_INNER_W.
        contentTable.add(leftTable).width(WEAR_GROUP_SIZE).padRight(10f).top().left()
        val sepDrawable = DrawUtils.generateDrawableColor(SEP_COLOR)
        val sep = Image(sepDrawable).apply { setSize(2f, 390f) }
        contentTable.add(sep).width(2f).padLeft(0f).padRight(0f)
        contentTable.add(statsTable).padLeft(6f).width(STATS_INNER_W).top().left()

        // The same constants are returned by getPrefWidth and getPrefHeight, so a dialog layout
        // pass keeps this size.
        setSize(DIALOG_WIDTH, DIALOG_HEIGHT)
    }

    // Runs every frame. A response is applied only when its id equals targetId, and the shared
    // fields are then cleared so it is applied once. A response for another id is left in place.
    override fun act(delta: Float) {
        super.act(delta)
        if (targetId >= 0 && gameState.viewedPlayerId == targetId) {
            gameState.viewedPlayerInfo?.let { r ->
                lastPlayerInfoSnapshot = r
                buildWearBlockFromResponse(r)
                buildStatsPanelFromResponse(r)
                gameState.viewedPlayerInfo = null
                gameState.viewedPlayerId = -1
            }
        }
    }

    override fun getPrefWidth(): Float = DIALOG_WIDTH
    override fun getPrefHeight(): Float = DIALOG_HEIGHT

    // Returns without opening anything when there is no hero. Inside the child dialog, hide()
    // closes that child, not this dialog.
    private fun openPrivateMessageDialog(target: Player) {
        val hero = gameState.hero ?: return
        object : ClosableDialog("ЛС: ${target.name}", skin) {
            init {
                isModal = true
                contentTable.pad(12f)
                val field = TextField("", skin).apply { messageText = "Текст сообщения…" }
                val send = TextButton("Отправить", skin)
                send.addListener(object : ClickListener() {
                    override fun clicked(e: InputEvent?, x: Float, y: Float) {
                        // Text is trimmed before checking, so "  a " counts as one character and
                        // is rejected with a HUD message.
                        val t = field.text.trim()
                        if (t.length < 2) {
                            hud.showMessage("Слишком короткое сообщение")
                            return
                        }
                        // Only SUCCESS and USER_NOT_FOUND produce feedback. Other codes, and
                        // responses of any other type, are ignored and the dialog stays open.
                        hero.sendPrivateMessage(target.name, t) { resp ->
                            if (resp is MessageToPlayerResponseBin) {
                                when (resp) {
                                    MessageToPlayerResponseBin.SUCCESS -> {
                                        hide()
                                        hud.showMessage("Сообщение отправлено")
                                    }
                                    MessageToPlayerResponseBin.USER_NOT_FOUND -> {
                                        hud.showMessage("Игрок не найден")
                                    }
                                    else -> {}
                                }
                            }
                        }
                        super.clicked(e, x, y)
                    }
                })
                contentTable.add(field).width(340f).minHeight(36f).row()
                contentTable.add(send).padTop(10f).left()
                buttonTable.clearChildren()
            }
        }.show(stage)
    }

    private companion object {
        const val WEAR_GROUP_SIZE = 220f
        const val DIALOG_WIDTH = 720f
        const val DIALOG_HEIGHT = 430f
        const val STATS_COL_GENERAL_W = 228f
        const val STATS_COL_COMBAT_W = 252f
        const val STATS_INNER_W = 472f

        /**
         * Loaded once, on first use, and shared by all dialogs. If the first file exists but fails
         * to load, the result is null and the second file is not tried.
         */
        private val premiumCrownTex: Texture? by lazy {
            when {
                Gdx.files.internal("buffs/buffpremiumnick.png").exists() ->
                    try { Texture("buffs/buffpremiumnick.png") } catch (_: Exception) { null }
                Gdx.files.internal("buffs/buffpremium.png").exists() ->
                    try { Texture("buffs/buffpremium.png") } catch (_: Exception) { null }
                else -> null
            }
        }
        const val CENTER_SIZE = 96f
        const val SLOT_GAP = 6f
        /**
         * A getter, so each access creates a new Color.
         */
        val SEP_COLOR get() = Color(0.15f, 0.15f, 0.15f, 1f)
        /**
         * Read through MobileUi on every access, so every size derived below follows the current
         * value.
         */
        val CELL_SIZE get() = MobileUi.dialogGridCellSize()
        /**
         * The icon is 4 px smaller than the cell but never below 26. A CELL_SIZE of 40 gives 36,
         * and 28 gives 26.
         */
        val ICON_SIZE get() = (CELL_SIZE - 4f).coerceAtLeast(26f)
        /**
         * Centring offset: 40 gives 2 and 28 gives 1. Below 26 it turns negative (20 gives -3), so
         * the icon spills past the cell.
         */
        val CELL_PAD get() = (CELL_SIZE - ICON_SIZE) / 2f
        const val CELL_BORDER = 1f

        /** Stat icon textures, loaded once per path and shared by all dialogs. */
        private val statIconTextures = HashMap<String, Texture>()
        /**
         * Creates each texture on the first request for its path and returns the same instance
         * afterwards.
         */
        private fun statIconTexture(path: String): Texture = statIconTextures.getOrPut(path) { Texture(path) }
    }
}
