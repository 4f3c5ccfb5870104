/*
 * Defines immutable item templates that ItemsDecoder builds from JSON. createItem turns a template
 * into a mutable Impl with a caller-supplied id. Each subclass returns the matching Impl subclass
 * with count set to packSize, so a freshly created stack is full. Weapon and Armor templates also
 * seed the instance's per-item fields from their own values.
 */
package com.belvofen.pzoresources.items

sealed class Template(
    val typeItem: String,
    val label: String,
    val packSize: Int,
    val price: Int,
    val usable: Boolean,
    val dropable: Boolean,
    val name: String,
    val description: String,
    val fastuse: Boolean,
    /** Если false — предмет не выпадает при смерти. */
    val dropsOnDeath: Boolean,
) {
    /**
     * Returns a new instance on each call and uses the id exactly as given.
     */
    abstract fun createItem(id: Int): Impl

    class Weapon(
        typeItem: String,
        label: String,
        packSize: Int,
        price: Int,
        usable: Boolean,
        dropable: Boolean,
        name: String,
        description: String,
        fastuse: Boolean,
        dropsOnDeath: Boolean,
        val damage: Int,
        val oboima: Int,
        val bullets: Int,
        val gunType: String,
        val dalnostrel: Int,
        val fireRate: Float,
        val perezaradka: Int,
        val durMax: Int,
        val accuracy: Float = 1.0f,
    ) : Template(typeItem, label, packSize, price, usable, dropable, name, description, fastuse, dropsOnDeath) {
        override fun createItem(id: Int): Impl {
            // Starting bullets come from the template's bullets value, not oboima, and both durMax
            // and dur start at durMax.
            return Impl.Weapon(id, packSize, this, bullets, durMax, durMax)
        }
    }

    class Item(
        typeItem: String,
        label: String,
        packSize: Int,
        price: Int,
        usable: Boolean,
        dropable: Boolean,
        name: String,
        description: String,
        fastuse: Boolean,
        dropsOnDeath: Boolean,
    ) : Template(typeItem, label, packSize, price, usable, dropable, name, description, fastuse, dropsOnDeath) {
        override fun createItem(id: Int): Impl {
            // Item instances keep the default lootMobLevel of 0.
            return Impl.Item(id, packSize, this)
        }
    }

    class Armor(
        typeItem: String,
        label: String,
        packSize: Int,
        price: Int,
        usable: Boolean,
        dropable: Boolean,
        name: String,
        description: String,
        fastuse: Boolean,
        dropsOnDeath: Boolean,
        val skin: String,
        val fizarmor: Int,
        val ellarmor: Int,
        val pullarmor: Int,
        val durMax: Int,
    ) : Template(typeItem, label, packSize, price, usable, dropable, name, description, fastuse, dropsOnDeath) {
        override fun createItem(id: Int): Impl {
            // Armor values are copied into the instance's own mutable fields, so later changes to
            // one instance leave the template and other instances unchanged; durability starts
            // full.
            return Impl.Armor(id, packSize, this, fizarmor, ellarmor, pullarmor, durMax, durMax)
        }
    }

    class Device(
        typeItem: String,
        label: String,
        packSize: Int,
        price: Int,
        usable: Boolean,
        dropable: Boolean,
        name: String,
        description: String,
        fastuse: Boolean,
        dropsOnDeath: Boolean,
    ) : Template(typeItem, label, packSize, price, usable, dropable, name, description, fastuse, dropsOnDeath) {
        override fun createItem(id: Int): Impl {
            // Devices carry no state beyond id, count and template.
            return Impl.Device(id, packSize, this)
        }
    }

    class Artifact(
        typeItem: String,
        label: String,
        packSize: Int,
        price: Int,
        usable: Boolean,
        dropable: Boolean,
        name: String,
        description: String,
        fastuse: Boolean,
        dropsOnDeath: Boolean,
    ) : Template(typeItem, label, packSize, price, usable, dropable, name, description, fastuse, dropsOnDeath) {
        override fun createItem(id: Int): Impl {
            // The artifact starts with chargeEndMs at its default of 0.
            return Impl.Artifact(id, packSize, this)
        }
    }
}
