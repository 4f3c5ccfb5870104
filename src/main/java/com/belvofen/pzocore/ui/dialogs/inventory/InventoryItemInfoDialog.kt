/*
 * Shows a dialog with the details of one inventory entry: its title, description, weapon stats,
 * weight, durability, artifact charge, and a charge panel for the MZA device types. setWindow
 * fills the dialog for a given Impl and decides which action buttons appear. The use, drop, wear
 * and take-off buttons pass currentItem to the constructor callbacks and close the dialog only
 * when the callback returns true. For MZA items, setWindow seeds the tracking fields, the charge
 * button calls hero.useItem, and act polls the hero's inventory every frame to refresh the readout
 * and to show a status that expires. currentItem is lateinit, so setWindow must succeed before any
 * button is clicked.
 */
package com.belvofen.pzocore.ui.dialogs.inventory

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.Drawable
import com.belvofen.pzocore.entities.Hero
import com.belvofen.pzocore.game.GameState
import com.belvofen.pzocore.ui.ClosableDialog
import com.belvofen.pzocore.ui.hud.Hud
import com.belvofen.pzocore.utils.ArtifactUtils
import com.belvofen.pzocore.utils.DrawUtils.generateDrawableColor
import com.belvofen.pzocore.utils.ItemWeight
import com.belvofen.pzocore.utils.WeaponStatsUi
import com.belvofen.pzoresources.items.Impl

/**
 * onInventoryRefresh defaults to a no-op and is invoked only after a charge request has been sent.
 */
class InventoryItemInfoDialog(
    skin: Skin,
    val gameState: GameState,
    private val hud: Hud,
    onUseButton: (Impl) -> Boolean,
    onDropButton: (Impl) -> Boolean,
    onTakeOffButton: (Impl) -> Boolean,
    onWearButton: (Impl) -> Boolean,
    private val onInventoryRefresh: () -> Unit = {}
) :
    ClosableDialog("", skin) {

    // Placeholder text; setWindow overwrites it on every call that finds a hero.
    private val itemDescription: Label = Label("Используется для повышения здоровья.\nЭффект: здоровье +40", skin)
    private val chargeLabel: Label = Label("", skin)
    // Assigned by setWindow, and reassigned by act to the instance found in the hero's inventory
    // while an MZA item is tracked.
    lateinit var currentItem: Impl
    private val imgItem: Image = Image().apply { setSize(50f, 50f) }

    // Кнопки
    private val useButton = TextButton("Использовать", skin).apply {
        addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                // super.clicked still runs after hide, so the listener's press state is reset
                // whether or not the dialog closes.
                if (onUseButton(currentItem))
                    hide()
                super.clicked(event, x, y)
            }
        })
    }
    private val dropButton = TextButton("Выбросить", skin).apply {
        addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                if (onDropButton(currentItem))
                    hide()
                super.clicked(event, x, y)
            }
        })
    }
    private val takeOffButton = TextButton("В рюкзак", skin).apply {
        addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                if (onTakeOffButton(currentItem))
                    hide()
                super.clicked(event, x, y)
            }
        })
    }
    private val wearButton = TextButton("Экипировать", skin).apply {
        addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                if (onWearButton(currentItem))
                    hide()
                super.clicked(event, x, y)
            }
        })
    }
    private val splitButton = TextButton("Разделить", skin).apply {
        addListener(object : ClickListener() {
            override fun clicked(event: InputEvent?, x: Float, y: Float) {
                // The split rule is checked again at click time with the same test setWindow uses.
                // The stack must sit in the bag, not in equip. For example, count 5 with packSize
                // 10 passes, while count 1 does nothing.
                val hero = gameState.hero ?: return
                val inBag = hero.inventory.items.any { it.id == currentItem.id }
                val canSplit = inBag && currentItem.count > 1 && currentItem.template.packSize > 1
                if (!canSplit) return
                // The lambda closes this dialog when SplitItemDialog invokes it.
                val dlg = SplitItemDialog(skin, gameState, hud, currentItem) {
                    hide()
                }
                dlg.show(hud.stage)
                super.clicked(event, x, y)
            }
        })
    }

    private val textContainer = Table()

    private val mzaSection = Table()
    private val mzaChargeLabel = Label("", skin).apply { setWrap(true) }
    // The range 0..100 with step 1 matches MZA_MAX_CHARGE, which is why the readout clamps to that
    // range.
    private val mzaBar = ProgressBar(
        0f,
        100f,
        1f,
        false,
        ProgressBar.ProgressBarStyle().apply {
            background = generateDrawableColor(Color(0.12f, 0.12f, 0.14f, 1f))
            knobBefore = generateDrawableColor(Color(0.28f, 0.72f, 0.38f, 1f))
        }
    )
    private val mzaBatteryLabel = Label("", skin).apply { setWrap(true) }
    private val mzaHintLabel = Label("", skin).apply {
        setWrap(true)
        color = Color(0.72f, 0.7f, 0.65f, 1f)
    }
    private val mzaStatusLabel = Label("", skin).apply {
        setWrap(true)
        color = Color(0.55f, 0.82f, 0.55f, 1f)
    }
    private val chargeMzaButton = TextButton("Зарядить", skin).apply {
        addListener(object : ClickListener() {
            override fun clicked(event: InputEvent, x: Float, y: Float) {
                // Targets mzaTrackedId rather than currentItem. It aborts if nothing is tracked,
                // if the id is in neither bag nor equip, or if the entry is no longer an MZA type.
                val hero = gameState.hero ?: return
                val targetId = mzaTrackedId
                if (targetId <= 0) return
                val slot = findItemById(hero, targetId) ?: return
                if (!MZA_TYPES.contains(slot.template.typeItem)) return
                hero.useItem(slot.id)
                // Arms the wait so that act can report success when the tracked item's count
                // rises.
                mzaAwaitResult = true
                mzaAwaitClearAcc = 0f
                mzaStatusLabel.setText("Запрос отправлен…")
                mzaStatusLabel.color = Color(0.75f, 0.73f, 0.68f, 1f)
                onInventoryRefresh()
                super.clicked(event, x, y)
            }
        })
    }
    // The value -1 means no MZA is tracked; act and the charge button treat any id of 0 or less
    // the same way.
    private var mzaTrackedId: Int = -1
    // The last clamped charge that was shown, or -1 when no MZA is tracked.
    private var mzaLastCharge: Int = -1
    private var mzaAwaitResult = false
    // Seconds left before the success message clears.
    private var mzaStatusTime = 0f
    // Seconds spent waiting for a charge increase since the request; act abandons the wait once
    // this exceeds 5.
    private var mzaAwaitClearAcc = 0f

    init {
        contentTable.pad(10f)
        // The image cell is fixed at 110x110, whatever the Image's own initial size.
        contentTable.add(imgItem).size(110f, 110f).padBottom(6f).row()
        contentTable.add(textContainer)
    }

    // Searches the bag first, then equip, and returns the first entry with a matching id, or null
    // if neither list holds it.
    private fun findItemById(hero: Hero, id: Int): Impl? {
        for (i in 0 until hero.inventory.items.size) {
            val it = hero.inventory.items.get(i)
            if (it.id == id) return it
        }
        for (i in 0 until hero.inventory.equip.size) {
            val it = hero.inventory.equip.get(i)
            if (it.id == id) return it
        }
        return null
    }

    // Sums count over every bag stack of BATTERY_FOR_MZA type; equipped entries are not counted.
    // Stacks of 3 and 4 give 7, and an empty bag gives 0.
    private fun totalBatteryCountInBag(hero: Hero): Int {
        var sum = 0
        for (i in 0 until hero.inventory.items.size) {
            val it = hero.inventory.items.get(i)
            if (it.template.typeItem == BATTERY_FOR_MZA) sum += it.count
        }
        return sum
    }

    // The MZA charge is the item's count. The label prints the value as passed, while the bar
    // clamps it to 0..MZA_MAX_CHARGE. The battery total is 0 when there is no hero.
    private fun applyMzaReadout(item: Impl, charge: Int) {
        mzaChargeLabel.setText("Заряд МЗА: $charge / $MZA_MAX_CHARGE")
        mzaBar.value = charge.coerceIn(0, MZA_MAX_CHARGE).toFloat()
        val hero = gameState.hero
        val batTotal = hero?.let { totalBatteryCountInBag(it) } ?: 0
        mzaBatteryLabel.setText("Батарейки в рюкзаке (всего шт.): $batTotal")
        mzaHintLabel.setText(
            "Как при использовании МЗА из быстрого слота: берётся первый стак батареек в рюкзаке, с него списывается столько заряда, сколько уйдёт в МЗА (не больше $MZA_MAX_CHARGE суммарно), но не больше остатка в стаке."
        )

    }

    override fun act(delta: Float) {
        super.act(delta)
        // Returns early every frame unless a hero exists and still holds the tracked MZA, so
        // timers pause while the item is missing.
        if (mzaTrackedId <= 0) return
        val hero = gameState.hero ?: return
        val slot = findItemById(hero, mzaTrackedId) ?: return
        if (!MZA_TYPES.contains(slot.template.typeItem)) return
        currentItem = slot
        val ch = slot.count.coerceIn(0, MZA_MAX_CHARGE)
        // The readout is rebuilt only when the clamped charge changes. Success is reported only
        // while a request is awaited, the previous value is known (not -1), and the charge rose.
        // For example, going from 40 to 90 shows the ready text for 3.5 s, while a drop leaves the
        // wait armed.
        if (ch != mzaLastCharge) {
            applyMzaReadout(slot, ch)
            if (mzaAwaitResult && mzaLastCharge >= 0 && ch > mzaLastCharge) {
                mzaStatusLabel.setText("Готово: заряд $ch / $MZA_MAX_CHARGE")
                mzaStatusLabel.color = Color(0.45f, 0.88f, 0.48f, 1f)
                mzaStatusTime = 3.5f
                mzaAwaitResult = false
                mzaAwaitClearAcc = 0f
            }
            mzaLastCharge = ch
        }
        if (mzaAwaitResult) {
            mzaAwaitClearAcc += delta
            // After more than 5 s without an increase the wait ends. The label is cleared only if
            // it still shows the request text, so a newer message is kept.
            if (mzaAwaitClearAcc > 5f) {
                mzaAwaitResult = false
                mzaAwaitClearAcc = 0f
                if (mzaStatusLabel.text.toString().startsWith("Запрос отправлен")) {
                    mzaStatusLabel.setText("")
                }
            }
        }
        // Counts down the success message and blanks the label once the time reaches zero.
        if (mzaStatusTime > 0f) {
            mzaStatusTime -= delta
            if (mzaStatusTime <= 0f) mzaStatusLabel.setText("")
        }
    }

    // Adds one left-aligned row of the form "label - value" to textContainer. When perkSuffix is
    // not null, it is followed by a separate label in the perk bonus color.
    private fun addWeaponStatRow(skin: Skin, label: String, value: String, perkSuffix: String?) {
        val row = Table(skin)
        row.add(Label("$label - $value", skin)).left()
        if (perkSuffix != null) {
            val perk = Label(perkSuffix, skin).apply { color = PERK_BONUS_COLOR }
            row.add(perk).padLeft(8f).left()
        }
        textContainer.add(row).left().row()
    }

    fun setWindow(item: Impl, drawable: Drawable?) {
        // Without a hero nothing is changed, and currentItem keeps its previous value.
        val hero = gameState.hero ?: return
        currentItem = item
        // Both buttonTable and textContainer are cleared, so repeated calls rebuild the dialog
        // instead of appending to it.
        buttonTable.clearChildren()
        // The level suffix appears only for an Impl.Item with lootMobLevel above 0.
        val lootLevelSuffix = if (item is Impl.Item && item.lootMobLevel > 0) {
            " [ур.${item.lootMobLevel}]"
        } else {
            ""
        }
        titleLabel.setText("${item.template.name}$lootLevelSuffix")
        titleLabel.pack()

        val durLine = when (item) {
            is Impl.Weapon -> "\n\nПрочность: ${item.dur}/${item.durMax}"
            is Impl.Armor -> "\n\nПрочность: ${item.dur}/${item.durMax}"
            else -> ""
        }
        val totalWeight = ItemWeight.getWeightKg(item)
        // The weight from ItemWeight covers the whole stack, so the per-unit figure divides it by
        // count. For example, 3 units weighing 1.50 kg show 0.50 kg x 3 = 1.50 kg.
        val weightLine = if (item.count > 1) {
            val perUnitWeight = if (item.count > 0) totalWeight / item.count else totalWeight
            "\nВес: ${"%.2f".format(perUnitWeight)} кг x ${item.count} = ${"%.2f".format(totalWeight)} кг"
        } else {
            "\nВес: ${"%.2f".format(totalWeight)} кг"
        }
        val chargeLine = ArtifactUtils.formatChargeLine(item)
        val lootLine = if (item is Impl.Item && item.lootMobLevel > 0) {
            "\nИсточник: трофей с моба ур.${item.lootMobLevel}"
        } else {
            ""
        }

        textContainer.clearChildren()
        // Each weapon perk suffix is shown only when its bonus is positive. The effective-damage
        // line appears only when at least one bonus is positive, so otherwise multiLines is empty.
        // Weapons list durability before loot source, while other items put loot source first.
        if (item is Impl.Weapon) {
            val w = item.template
            val rawDmgBonus = WeaponStatsUi.rawDamageBonusFromSkills(hero.skills)
            textContainer.add(Label(WeaponStatsUi.caliberLine(w.gunType), skin)).left().row()
            addWeaponStatRow(
                skin,
                "Урон",
                w.damage.toString(),
                if (rawDmgBonus > 0f) "(+${rawDmgBonus.toInt()})" else null,
            )
            addWeaponStatRow(skin, "Скорострельность", "%.2f".format(w.fireRate), null)
            addWeaponStatRow(
                skin,
                "Радиус стрельбы",
                w.dalnostrel.toString(),
                if (hero.weaponRangeBonus > 0) "(+${hero.weaponRangeBonus})" else null,
            )
            addWeaponStatRow(skin, "Обойма", "${w.oboima} патронов", null)
            val reloadBase = WeaponStatsUi.baseReloadSeconds(w)
            val reloadEff = hero.effectiveReloadSec(reloadBase)
            val reloadPct = WeaponStatsUi.reloadSpeedPercentFaster(hero)
            addWeaponStatRow(
                skin,
                "Скорость перезарядки",
                "%.2f".format(reloadEff),
                if (reloadPct > 0) "(-$reloadPct%)" else null,
            )
            val effDmgRounded = WeaponStatsUi.effectiveDamageRounded(w, hero.skills)
            val multiLines = buildString {
                if (rawDmgBonus > 0f || hero.weaponRangeBonus > 0 || reloadPct > 0) {
                    append("Итоговый урон (с перками): $effDmgRounded")
                }
            }.trim()
            itemDescription.setText("$multiLines$durLine$weightLine$lootLine")
            itemDescription.pack()
            textContainer.add(itemDescription).width(280f).left().row()
        } else {
            val base = item.template.description
            itemDescription.setText("$base$lootLine$durLine$weightLine")
            itemDescription.pack()
            textContainer.add(itemDescription).row()
        }

        val isMza = MZA_TYPES.contains(item.template.typeItem)
        // The MZA state is reset on every call, so a pending status from a previous item does not
        // carry over. mzaLastCharge is seeded with the current charge so that act does not treat
        // the first frame as a change.
        mzaTrackedId = if (isMza) item.id else -1
        mzaLastCharge = if (isMza) item.count.coerceIn(0, MZA_MAX_CHARGE) else -1
        mzaAwaitResult = false
        mzaStatusTime = 0f
        mzaAwaitClearAcc = 0f
        mzaStatusLabel.setText("")

        if (isMza) {
            // A 2-pixel colored line separates the MZA panel; the section is cleared and refilled
            // so its labels are not added twice.
            textContainer.add(Image(generateDrawableColor(Color(0.22f, 0.2f, 0.18f, 1f)))).growX().height(2f).padTop(8f).padBottom(6f).row()
            mzaSection.clearChildren()
            applyMzaReadout(item, mzaLastCharge)
            mzaSection.add(mzaChargeLabel).left().fillX().padBottom(4f).row()
            mzaSection.add(mzaBar).width(240f).height(16f).left().padBottom(6f).row()
            mzaSection.add(mzaBatteryLabel).left().fillX().padBottom(4f).row()
            mzaSection.add(mzaHintLabel).left().fillX().width(280f).padBottom(6f).row()
            mzaSection.add(mzaStatusLabel).left().fillX().width(280f).padBottom(4f).row()
            textContainer.add(mzaSection).fillX()
        }

        // The charge section is shown only for artifacts whose formatted charge line is non-empty.
        // row() first ends the current row, so the separator does not share it with the
        // description cell.
        if (item is Impl.Artifact && chargeLine.isNotEmpty()) {
            textContainer.row()
            textContainer.add(Image(generateDrawableColor(Color(0.22f, 0.2f, 0.18f, 1f)))).growX().height(2f).padTop(6f).padBottom(6f).row()
            chargeLabel.setText(chargeLine)
            textContainer.add(chargeLabel)
        }

        if (item.template.usable) buttonTable.add(useButton)
        if (item.template.dropable) buttonTable.add(dropButton)

        val isWear = hero.itemIsWear(item)
        // Wear and take-off are mutually exclusive through itemIsWear, and both require fastuse.
        if (item.template.fastuse && !isWear) buttonTable.add(wearButton)
        if (item.template.fastuse && isWear) buttonTable.add(takeOffButton)

        // This is the same bag-only split test that the split button checks again on click.
        val isInBag = hero.inventory.items.any { it.id == item.id }
        val canSplit = isInBag && item.count > 1 && item.template.packSize > 1
        if (canSplit) buttonTable.add(splitButton)
        if (isMza) buttonTable.add(chargeMzaButton)



        // The image is set last, and pack then resizes the dialog to fit the rebuilt content and
        // buttons.
        imgItem.drawable = drawable
        imgItem.setSize(110f, 110f)
        imgItem.invalidateHierarchy()
        contentTable.invalidateHierarchy()
        pack()
    }

    companion object {
        /**
         * These are the template typeItem values treated as MZA devices by setWindow, act and the
         * charge button.
         */
        private val MZA_TYPES = setOf("device_mza", "device_mza_1", "device_mza_donat")
        private val PERK_BONUS_COLOR = Color(0.32f, 0.78f, 0.42f, 1f)
        private const val MZA_MAX_CHARGE = 100

        /** Тип предмета батарейки для МЗА. */
        private const val BATTERY_FOR_MZA = "item_battery"
    }
}
