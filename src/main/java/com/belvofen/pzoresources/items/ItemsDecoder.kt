/*
 * Parses one JSON item description into the Template subclass named by its "type" field. Malformed
 * JSON and fields read with get* throw a JSONException when absent or of the wrong type. Only
 * dropsOnDeath, dur and accuracy are optional, with defaults. Unknown types fail through error(),
 * so callers get either a complete template or an exception.
 */
package com.belvofen.pzoresources.items

import org.json.JSONObject

object ItemsDecoder {
    /**
     * A missing dur becomes 1, and zero or negative values are raised to 1, so durMax is at least
     * 1; for example dur -5 gives 1.
     */
    private fun durFromJson(item: JSONObject): Int {
        return item.optInt("dur", 1).coerceAtLeast(1)
    }

    fun load(data: String): Template {
        val item = JSONObject(data)
        when (item.getString("type")) {
            "device" -> {
                // Device, artifact and item templates pass the ten base fields positionally in the
                // Template constructor's order, so reordering them would silently swap same-typed
                // values such as usable and droppable.
                return Template.Device(
                    item.getString("itemId"),
                    item.getString("label"),
                    item.getInt("packsize"),
                    item.getInt("price"),
                    item.getBoolean("usable"),
                    item.getBoolean("droppable"),
                    item.getString("name"),
                    item.getString("description"),
                    item.getBoolean("fastUse"),
                    item.optBoolean("dropsOnDeath", true),
                )
            }

            "artifact" -> {
                return Template.Artifact(
                    item.getString("itemId"),
                    item.getString("label"),
                    item.getInt("packsize"),
                    item.getInt("price"),
                    item.getBoolean("usable"),
                    item.getBoolean("droppable"),
                    item.getString("name"),
                    item.getString("description"),
                    item.getBoolean("fastUse"),
                    item.optBoolean("dropsOnDeath", true),
                )
            }

            "weapon" -> {
                // Weapon-specific fields are passed by name because their JSON order differs from
                // the constructor order. fireRate is read from the key skorostrel. Accuracy
                // defaults to 1.0 and is clamped to [0, 1], so 1.4 becomes 1.0.
                return Template.Weapon(
                    item.getString("itemId"),
                    item.getString("label"),
                    item.getInt("packsize"),
                    item.getInt("price"),
                    item.getBoolean("usable"),
                    item.getBoolean("droppable"),
                    item.getString("name"),
                    item.getString("description"),
                    item.getBoolean("fastUse"),
                    item.optBoolean("dropsOnDeath", true),
                    damage = item.getInt("damage"),
                    dalnostrel = item.getInt("dalnostrel"),
                    oboima = item.getInt("oboima"),
                    bullets = item.getInt("bullets"),
                    gunType = item.getString("gunType"),
                    perezaradka = item.getInt("perezaradka"),
                    fireRate = item.getDouble("skorostrel").toFloat(),
                    durMax = durFromJson(item),
                    accuracy = item.optDouble("accuracy", 1.0).toFloat().coerceIn(0f, 1f),
                )
            }

            "item" -> {
                return Template.Item(
                    item.getString("itemId"),
                    item.getString("label"),
                    item.getInt("packsize"),
                    item.getInt("price"),
                    item.getBoolean("usable"),
                    item.getBoolean("droppable"),
                    item.getString("name"),
                    item.getString("description"),
                    item.getBoolean("fastUse"),
                    item.optBoolean("dropsOnDeath", true),
                )
            }

            "armor" -> {
               // Armor passes every argument positionally: the base fields, then skin, fizarmor,
               // ellarmor, pullarmor and durability.
               return Template.Armor(
                   item.getString("itemId"),
                   item.getString("label"),
                   item.getInt("packsize"),
                   item.getInt("price"),
                   item.getBoolean("usable"),
                   item.getBoolean("droppable"),
                   item.getString("name"),
                   item.getString("description"),
                   item.getBoolean("fastUse"),
                   item.optBoolean("dropsOnDeath", true),
                   item.getString("skin"),
                   item.getInt("fizarmor"),
                   item.getInt("ellarmor"),
                   item.getInt("pullarmor"),
                   durFromJson(item),
               )
            }

            else -> {
                // Reached for any other type string, including case variants such as "Weapon",
                // because matching is exact.
                error("Type not found ${item.optString("type")}")
            }
        }
    }
}
