/*
 * Holds runtime item instances. Each subclass pairs a numeric id and a mutable stack count with a
 * narrowed template type. Subclasses add per-instance state such as armor values, weapon bullets
 * and durability, loot level or an artifact charge end time. Durability defaults read the
 * template's durMax, so an instance built with defaults starts fully repaired.
 */
package com.belvofen.pzoresources.items

sealed class Impl(val id: Int, var count: Int, open val template: Template) {
    class Device(id: Int, count: Int, override val template: Template.Device) : Impl(id, count, template)
    class Armor(id: Int, count: Int, override val template: Template.Armor,
                     var fizarmor: Int = 0,
                     var ellarmor: Int = 0,
                     var pullarmor: Int = 0,
                     var durMax: Int = template.durMax,
                     var dur: Int = template.durMax): Impl(id, count, template)
    class Item(id: Int, count: Int, override val template: Template.Item,
                    var lootMobLevel: Int = 0): Impl(id, count, template)
    class Weapon(id: Int, count: Int, override val template: Template.Weapon,
                      var bullets: Int = 0,
                      var durMax: Int = template.durMax,
                      var dur: Int = template.durMax): Impl(id, count, template)

    /** Артефакт с отметкой окончания заряда. */
    class Artifact(id: Int, count: Int, override val template: Template.Artifact,
                        var chargeEndMs: Long = 0L) : Impl(id, count, template)
}
