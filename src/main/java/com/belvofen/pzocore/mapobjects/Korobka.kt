/*
 * Builds a takeable map object around one item: the constructor reads position, item code and item
 * id from the shared integer-keyed field map, resolves the item through ItemsRepo with a fallback
 * template, and picks a view path from the item's template type. Position is kept only in the
 * field map, so state updates and the x and y setters both write there. Scale comes from the same
 * template type, so small loot renders smaller.
 */
package com.belvofen.pzocore.mapobjects

import com.belvofen.pzocore.entities.MapObject
import com.belvofen.pzocore.game.HasState
import com.belvofen.pzocore.repos.ItemsRepo
import com.belvofen.pzoresources.PzoObject
import com.belvofen.pzoresources.items.Impl

class Korobka(
    override val id: Int,
    val fields: HashMap<Int, Any>,
    obj: PzoObject
) : MapObject(obj), HasState<Korobka.State> {
    companion object {
        const val TYPE = "Korob"
        /**
         * Render scale for items in SMALL_LOOT_TYPES; every other item uses 1.
         */
        private const val SMALL_LOOT_SCALE = 0.55f
        /**
         * Template types drawn at reduced scale; each entry also has its own root.loot view in the
         * mapping below.
         */
        private val SMALL_LOOT_TYPES = setOf(
            "item_ball",
            "item_bear",
            "item_cabel",
            "item_gaika",
            "item_izolenta",
            "item_kaban_legg",
            "item_klemma",
            "item_moh",
            "item_sigar",
            "item_spec",
            "item_truba",
            "item_truba_1",
            "item_vazelin",
            "item_zhiga",
        )
        /**
         * Keys into fields; slots 2 to 5 are read here, and x and y also write back to their
         * slots.
         */
        private const val FIELD_STATE = 1
        private const val FIELD_X = 2
        private const val FIELD_Y = 3
        private const val FIELD_ITEM_ID = 4
        private const val FIELD_ITEM_TYPE = 5
    }

    override var beforeState: State
    override var currentState: State

    /**
     * Only one state exists, carrying the position to store when it becomes current.
     */
    sealed class State {
        class IDLE(val x: Float, val y: Float) : State()
    }
    /**
     * Accepts any Number stored in the slot but writes a Float back; a missing or non-numeric slot
     * throws.
     */
    override var x: Float
        get() = (fields[FIELD_X] as Number).toFloat()
        set(value) { fields[FIELD_X] = value }
    override var y: Float
        get() = (fields[FIELD_Y] as Number).toFloat()
        set(value) { fields[FIELD_Y] = value }

    /**
     * Reads item, so scale is only usable once the constructor has assigned it.
     */
    private val isSmallLoot: Boolean
        get() = item.template.typeItem in SMALL_LOOT_TYPES

    /**
     * For example, an item_gaika template gives 0.55 and an item_battery template gives 1.
     */
    override val scale: Float
        get() = if (isSmallLoot) SMALL_LOOT_SCALE else 1f
    /**
     * Always true, whatever the item.
     */
    override val isTakeTarget: Boolean
        get() = true
    /**
     * Moves the box by copying the IDLE coordinates into the field map through the x and y
     * setters.
     */
    override fun onUpdatedState(beforeState: State, newState: State) {
        when (newState) {
            is State.IDLE -> {
                x = newState.x
                y = newState.y
            }
        }
    }

    /**
     * Assigned once in init and never replaced; its template drives both scale and the view path.
     */
    val item: Impl
    init {
        // Both states start as IDLE at the position already in fields, so the first update has a
        // valid previous state.
        currentState = State.IDLE(x, y)
        beforeState = State.IDLE(x, y)

        // Unknown or broken item types fall back to the generic artifact template
        item = try {
            // Any Throwable from the lookup, the code cast or createItem switches to the fallback
            // template; the fallback repeats the id cast, so a missing or non-Int id still throws
            // out of the constructor.
            ItemsRepo.getByCode(fields[FIELD_ITEM_TYPE] as String).createItem(fields[FIELD_ITEM_ID] as Int)
        } catch (e: Throwable) {
            ItemsRepo.getByCode("unknown_art").createItem(fields[FIELD_ITEM_ID] as Int)
        }

        // Several template codes share one view, for example art_zaryad_t3 and art_electra both
        // give root.art.iskra; any code not listed gives root.
        val viewState = when (item.template.typeItem) {
            "item_ammo" -> "root.loot.ammo"
            "item_ammo_12x76" -> "root.loot.ammo"
            "item_ammo_7x62" -> "root.loot.ammo"
            "item_ammo_9x19" -> "root.loot.ammo"
            "item_ball" -> "root.loot.ball"
            "item_battery" -> "root.loot.battery"
            "item_battery_empty" -> "root.battery.empty"
            "item_battery_full" -> "root.battery.full"
            "item_bear" -> "root.loot.bear"
            "item_binoculars" -> "root.loot.binoculars"
            "item_bint" -> "root.loot.bint"
            "item_capacitor" -> "root.loot.capacitor"
            "item_cabel" -> "root.loot.cabel"
            "item_chip" -> "root.loot.chip"
            "item_conserve" -> "root.loot.conserve"
            "item_dog_wear" -> "root.loot.dog_wear"
            "art_armor" -> "root.art.obereg"
            "art_armor_1" -> "root.art.obereg"
            "art_armor_2" -> "root.art.obereg"
            "art_armor_4" -> "root.art.obereg"
            "art_blood" -> "root.art.blood"
            "art_blood_1" -> "root.art.blood"
            "art_blood_2" -> "root.art.blood"
            "art_blood_4" -> "root.art.blood"
            "art_shield_t1_2" -> "root.art.mgla"
            "art_shield_t2_1" -> "root.art.mgla"
            "art_shield_t3" -> "root.art.mgla"
            "art_shield_t4_4" -> "root.art.mgla"
            "art_mgla" -> "root.art.mgla"
            "art_electra" -> "root.art.iskra"
            "art_inoi_t1_2" -> "root.art.obereg"
            "art_inoi_t2_1" -> "root.art.obereg"
            "art_inoi_t3" -> "root.art.obereg"
            "art_inoi_t4_4" -> "root.art.obereg"
            "art_rubin_t1_2" -> "root.art.blood"
            "art_rubin_t2_1" -> "root.art.blood"
            "art_rubin_t3" -> "root.art.blood"
            "art_rubin_t4_4" -> "root.art.blood"
            "art_heart" -> "root.art.heart"
            "art_heart_1" -> "root.art.heart"
            "art_heart_2" -> "root.art.heart"
            "art_heart_4" -> "root.art.heart"
            "art_veter" -> "root.art.veter"
            "art_koleso_t1_2" -> "root.art.veter"
            "art_koleso_t2_1" -> "root.art.veter"
            "art_koleso_t3" -> "root.art.veter"
            "art_koleso_t4_4" -> "root.art.veter"
            "art_potok_t1_2" -> "root.art.veter"
            "art_potok_t2_1" -> "root.art.veter"
            "art_potok_t3" -> "root.art.veter"
            "art_potok_t4_4" -> "root.art.veter"
            "art_veter_1" -> "root.art.veter"
            "art_veter_2" -> "root.art.veter"
            "art_veter_4" -> "root.art.veter"
            "art_zaryad_t1_2" -> "root.art.iskra"
            "art_zaryad_t2_1" -> "root.art.iskra"
            "art_zaryad_t3" -> "root.art.iskra"
            "art_zaryad_t4_4" -> "root.art.iskra"
            "item_electronic_board" -> "root.loot.electronic_board"
            "item_fangs" -> "root.loot.fangs"
            "item_fangs_max" -> "root.loot.fangs_max"
            "item_flask" -> "root.loot.flask"
            "item_gaika" -> "root.loot.gaika"
            "item_needle" -> "root.loot.needle"
            "item_transistor" -> "root.loot.transistor"
            "item_truba" -> "root.loot.truba"
            "item_truba_1" -> "root.loot.truba_1"
            "item_spec" -> "root.loot.spec"
            "item_sigar" -> "root.loot.sigar"
            "item_lighter" -> "root.loot.lighter"
            "item_wire" -> "root.loot.wire"
            "item_zombie_hand" -> "root.loot.zombie_hand"
            "item_zhiga" -> "root.loot.zhiga"
            "item_vazelin" -> "root.loot.vazelin"
            "item_kaban_legg" -> "root.loot.kaban_legg"
            "item_klemma" -> "root.loot.klemma"
            "item_baton" -> "root.loot.baton"
            "item_display" -> "root.loot.display"
            "item_fuel" -> "root.loot.fuel"
            "item_moh" -> "root.loot.moh"
            "item_injection" -> "root.loot.injection"
            "item_rad_injection" -> "root.loot.rad_injection"
            "item_izolenta" -> "root.loot.izolenta"
            "item_medicine_chest" -> "root.loot.medicine_chest"
            "item_resistor" -> "root.loot.resistor"
            "item_speaker" -> "root.loot.speaker"
            else -> "root"
        }

        // The generic box view alternates between two variants by id parity
        setViewsState(
            if (viewState == "root") {
                // Only the root fallback is split: id 6 gives root.alt and id 7 gives root, while
                // a specific loot or artifact view is used unchanged.
                if ((id and 1) == 0) "root.alt" else "root"
            } else {
                viewState
            },
            true
        )
    }
}
