/*
 * Converts protocol messages into client models: a list of typed field bins into a map from field
 * id to value, and an InventoryBin into a Hero.Inventory. Each item entry goes through
 * tryCreateItem, which looks the type code up in ItemsRepo and yields null when anything throws.
 * The new item then gets its count and kind-specific state copied from the bin. Bag and worn items
 * are gathered into two local lists that replace inventory.items and inventory.equip only at the
 * end. Each equipment slot is filled only when its bin is an ItemBin and the created item has that
 * slot's kind.
 */
package com.belvofen.pzocore.utils

import com.belvofen.binco.BincoInterface
import com.belvofen.pzocore.entities.Hero
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzoprotocol.items.InventoryBin
import com.belvofen.pzoprotocol.items.ItemBin
import com.belvofen.pzoprotocol.states.DoubleFieldBin
import com.belvofen.pzoprotocol.states.FloatFieldBin
import com.belvofen.pzoprotocol.states.IntFieldBin
import com.belvofen.pzoprotocol.states.StringFieldBin
import com.belvofen.pzoresources.items.Impl

/**
 * A later bin overrides an earlier one with the same field id, and bins of other classes are
 * ignored. Each value keeps the type its bin class carries, so readers must cast per field.
 */
fun List<BincoInterface>.toMap(): HashMap<Int, Any> {
    val fields: HashMap<Int, Any> = HashMap()
    forEach { bin ->
        if (bin is IntFieldBin) {
            fields.put(bin.field, bin.value)
        }
        if (bin is FloatFieldBin) {
            fields.put(bin.field, bin.value)
        }
        if (bin is DoubleFieldBin) {
            fields.put(bin.field, bin.value)
        }
        if (bin is StringFieldBin) {
            fields.put(bin.field, bin.value)
        }
    }
    return fields
}

// Возвращает null, если предмет с таким кодом создать не удалось.
internal fun tryCreateItem(type: String, id: Int): Impl? {
    // Any Throwable from the lookup or from createItem becomes null, so callers only need a null
    // check.
    return try {
        ItemsRepo.getByCode(type).createItem(id)
    } catch (e: Throwable) {
        null
    }
}

fun InventoryBin.toModel(): Hero.Inventory {
    val inventory = Hero.Inventory()

    // Предметы из InventoryBin.items.
    val items: MutableList<Impl> = mutableListOf()
    // Предметы из InventoryBin.equip.
    val wear: MutableList<Impl> = mutableListOf()

    this.items.forEach {
        // Entries whose item can't be created are skipped, so the result may hold fewer items than
        // the bin.
        val item = tryCreateItem(it.type, it.id) ?: return@forEach
        item.count = it.count
        if (item is Impl.Weapon) {
            item.bullets = it.bullets
            item.dur = it.dur
            // durMax is read inside try so that a failing read counts as 0, and only a positive
            // value overrides the durMax the item was created with.
            val dm = try { it.durMax } catch (e: Throwable) { 0 }
            if (dm > 0) item.durMax = dm
        } else if (item is Impl.Armor) {
            item.dur = it.dur
            val dm = try { it.durMax } catch (e: Throwable) { 0 }
            if (dm > 0) item.durMax = dm
        } else if (item is Impl.Artifact) {
            // dur is taken as seconds left. A negative value leaves chargeEndMs at 0, which
            // ArtifactUtils shows as not started. Otherwise dur 90 gives now + 90,000 ms, and dur
            // 0 gives now, which reads as expired. The multiplication is done in Long.
            item.chargeEndMs = if (it.dur < 0) 0L else System.currentTimeMillis() + it.dur * 1000L
        } else if (item is Impl.Item) {
            // For other items durMax is used as the loot mob level, clamped to 0..10, so 15
            // becomes 10 and −3 becomes 0.
            item.lootMobLevel = (try { it.durMax } catch (e: Throwable) { 0 }).coerceIn(0, 10)
        }
        items.add(item)
    }

    // Worn entries get exactly the same conversion as bag entries, but go into wear.
    this.equip.forEach {
        val item = tryCreateItem(it.type, it.id) ?: return@forEach
        item.count = it.count
        if (item is Impl.Weapon) {
            item.bullets = it.bullets
            item.dur = it.dur
            val dm = try { it.durMax } catch (e: Throwable) { 0 }
            if (dm > 0) item.durMax = dm
        } else if (item is Impl.Armor) {
            item.dur = it.dur
            val dm = try { it.durMax } catch (e: Throwable) { 0 }
            if (dm > 0) item.durMax = dm
        } else if (item is Impl.Artifact) {
            item.chargeEndMs = if (it.dur < 0) 0L else System.currentTimeMillis() + it.dur * 1000L
        } else if (item is Impl.Item) {
            item.lootMobLevel = (try { it.durMax } catch (e: Throwable) { 0 }).coerceIn(0, 10)
        }
        wear.add(item)
    }

    // Слоты экипировки
    (gun as? ItemBin)?.let {
        // The slot keeps its previous value when creation fails or the item is not a weapon;
        // unlike list entries, count is not copied here or for armor.
        val weapon = tryCreateItem(it.type, it.id) as? Impl.Weapon ?: return@let
        inventory.gun = weapon
        weapon.bullets = it.bullets
        weapon.dur = it.dur
        val dm = try { it.durMax } catch (e: Throwable) { 0 }
        if (dm > 0) weapon.durMax = dm
    }
    (gloves as? ItemBin)?.let {
        // When no Impl.Item is created, the elvis returns from let before the assignment runs, so
        // the slot is left untouched.
        inventory.gloves = (tryCreateItem(it.type, it.id) as? Impl.Item)?.apply {
            count = it.count
            lootMobLevel = (try { it.durMax } catch (e: Throwable) { 0 }).coerceIn(0, 10)
        } ?: return@let
    }
    (boots as? ItemBin)?.let {
        inventory.boots = (tryCreateItem(it.type, it.id) as? Impl.Item)?.apply {
            count = it.count
            lootMobLevel = (try { it.durMax } catch (e: Throwable) { 0 }).coerceIn(0, 10)
        } ?: return@let
    }
    (armor as? ItemBin)?.let {
        val a = tryCreateItem(it.type, it.id) as? Impl.Armor ?: return@let
        inventory.armor = a
        a.dur = it.dur
        val dm = try { it.durMax } catch (e: Throwable) { 0 }
        if (dm > 0) a.durMax = dm
    }
    (artifact1 as? ItemBin)?.let {
        // Artifact slots get count and a charge end time by the same rule as artifacts in the
        // lists.
        inventory.artifact1 = (tryCreateItem(it.type, it.id) as? Impl.Artifact)?.apply {
            count = it.count
            chargeEndMs = if (it.dur < 0) 0L else System.currentTimeMillis() + it.dur * 1000L
        } ?: return@let
    }
    (artifact2 as? ItemBin)?.let {
        inventory.artifact2 = (tryCreateItem(it.type, it.id) as? Impl.Artifact)?.apply {
            count = it.count
            chargeEndMs = if (it.dur < 0) 0L else System.currentTimeMillis() + it.dur * 1000L
        } ?: return@let
    }
    (artifact3 as? ItemBin)?.let {
        inventory.artifact3 = (tryCreateItem(it.type, it.id) as? Impl.Artifact)?.apply {
            count = it.count
            chargeEndMs = if (it.dur < 0) 0L else System.currentTimeMillis() + it.dur * 1000L
        } ?: return@let
    }
    (artifact4 as? ItemBin)?.let {
        inventory.artifact4 = (tryCreateItem(it.type, it.id) as? Impl.Artifact)?.apply {
            count = it.count
            chargeEndMs = if (it.dur < 0) 0L else System.currentTimeMillis() + it.dur * 1000L
        } ?: return@let
    }

    // Переносим собранные предметы в `inventory.items`.
    inventory.items.clear()
    // The lists are cleared first, so the inventory holds exactly the converted items in bin
    // order.
    items.forEach { inventory.items.add(it) }

    // Экипируемое переносим в `inventory.equip`.
    inventory.equip.clear()
    wear.forEach { inventory.equip.add(it) }

    return inventory
}
