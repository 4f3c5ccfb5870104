/*
 * Builds the progress lines a quest screen shows for a hero, each a "label: have/need" string
 * paired with a flag that is true once that requirement is met. buildQuestProgressLines maps a
 * numeric quest id to a fixed list of requirements that count inventory items by type, items
 * looted from mobs at or above a level, money, or kills since a stored starting count. Quest 500
 * is the exception: its lines are read from the hero's barBountyJson, and each line compares a
 * kill counter against its own stored start. barBountyTitle and barBountyDescription read other
 * fields of the same JSON. Blank or unparsable JSON gives an empty string or empty list instead of
 * an exception.
 */
package com.belvofen.pzocore.quests

import com.badlogic.gdx.utils.JsonReader
import com.belvofen.pzocore.entities.Hero

/**
 * Строки прогресса квестов (подсчёт инвентаря и киллов).
 */
object QuestProgressLines {

    /**
     * Quest id whose requirements come from the hero's bar bounty JSON rather than from a fixed
     * entry in the when below.
     */
    private const val BAR_BOUNTY_ID = 500

    /** Заголовок из JSON заказа бара. */
    fun barBountyTitle(hero: Hero): String {
        val j = hero.barBountyJson
        if (j.isBlank()) return ""
        // Any parse exception is caught and turned into an empty title, so callers can display the
        // result without checking it.
        return try {
            JsonReader().parse(j).getString("title", "")
        } catch (e: Exception) {
            ""
        }
    }

    /** Текст из JSON заказа бара. */
    fun barBountyDescription(hero: Hero): String {
        val j = hero.barBountyJson
        if (j.isBlank()) return ""
        return try {
            // Same parsing as the title, but reads the "desc" field, defaulting to an empty string
            // when it is absent.
            JsonReader().parse(j).getString("desc", "")
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * The flags are per line, so the caller decides how to combine them, and an unknown id yields
     * an empty list. For example, quest 12 with 7 zombie hands and 1500 money gives "Собрано рук
     * зомби: 7/15" with false and "Деньги: 1000/1000" with true.
     */
    fun buildQuestProgressLines(id: Int, hero: Hero): List<Pair<String, Boolean>> {
        return when (id) {
            // Several ids share identical requirements, such as 1 and 7, or 3 and 6.
            1 -> listOf(pLine("Собрано клыков кабана", invCount(hero, "item_fangs"), 10))
            2 -> listOf(pLine("Бинокль у вас", invCount(hero, "item_binoculars"), 1))
            3 -> listOf(pLine("Собрано рук зомби", invCount(hero, "item_zombie_hand"), 10))
            6 -> listOf(pLine("Собрано рук зомби", invCount(hero, "item_zombie_hand"), 10))
            7 -> listOf(pLine("Собрано клыков кабана", invCount(hero, "item_fangs"), 10))
            8 -> listOf(pLine("Собрано клыков Борова", invCount(hero, "item_fangs_max"), 1))
            9 -> listOf(pLine("Собрано рук зомби", invCount(hero, "item_zombie_hand"), 20))
            // Money is the hero's current balance at the time of the call, checked like any other
            // count.
            12 -> listOf(
                pLine("Собрано рук зомби", invCount(hero, "item_zombie_hand"), 15),
                pLine("Деньги", hero.money, 1000)
            )
            14 -> listOf(
                pLine("Транзисторы", invCount(hero, "item_transistor"), 3),
                pLine("Резисторы", invCount(hero, "item_resistor"), 3),
                pLine("Конденсаторы", invCount(hero, "item_capacitor"), 2)
            )
            15 -> listOf(pLine("Руки зомби", invCount(hero, "item_zombie_hand"), 45))
            16 -> listOf(
                pLine("Топливо", invCount(hero, "item_fuel"), 2),
                pLine("Кабели", invCount(hero, "item_cabel"), 2),
                pLine("Клеммы", invCount(hero, "item_klemma"), 2)
            )
            // Kills are counted relative to a start value stored on the hero. coerceAtLeast(0)
            // keeps the line at zero if the total is below that start. For example, killsDog 50
            // and barmanDogsKillsStart 20 give "Убито собак: 30/35" with false.
            18 -> listOf(
                pLine("Убито собак", (hero.killsDog - hero.barmanDogsKillsStart).coerceAtLeast(0), 35),
                pLine("Головы собак", invCount(hero, "item_dog_wear"), 35)
            )
            19 -> listOf(pLine("Артефакт Ветер", invCount(hero, "art_veter"), 2))
            20 -> listOf(pLine("Артефакт Электра", invCount(hero, "art_electra"), 3))
            21 -> listOf(pLine("Артефакт Мгла", invCount(hero, "art_mgla"), 1))
            22 -> listOf(pLine("Артефакт Сердце", invCount(hero, "art_heart"), 4))
            23 -> listOf(pLine("Клыки Борова", invCount(hero, "item_fangs_max"), 1))
            24 -> listOf(
                pLine("Мох", invCount(hero, "item_moh"), 5),
                pLine("Вазелин", invCount(hero, "item_vazelin"), 3)
            )
            25 -> listOf(
                pLine("Фляги", invCount(hero, "item_flask"), 4),
                pLine("Консервы", invCount(hero, "item_conserve"), 5)
            )
            26 -> listOf(
                pLine("Конденсаторы", invCount(hero, "item_capacitor"), 2),
                pLine("Чипы", invCount(hero, "item_chip"), 2),
                pLine("Провода", invCount(hero, "item_wire"), 3)
            )
            27 -> listOf(
                pLine("Ноги кабана", invCount(hero, "item_kaban_legg"), 5),
                pLine("Головы собак", invCount(hero, "item_dog_wear"), 2)
            )
            28 -> listOf(
                pLine("Головы собак", invCount(hero, "item_dog_wear"), 8),
                pLine("Руки зомби", invCount(hero, "item_zombie_hand"), 5)
            )
            29 -> listOf(
                pLine("Ноги кабана", invCount(hero, "item_kaban_legg"), 6),
                pLine("Руки зомби", invCount(hero, "item_zombie_hand"), 4)
            )
            30 -> listOf(
                pLine("Вазелин", invCount(hero, "item_vazelin"), 5),
                pLine("Ноги кабана", invCount(hero, "item_kaban_legg"), 10),
                pLine("Трубы", invCount(hero, "item_truba"), 5)
            )
            31 -> listOf(
                pLine("Собрано рук зомби", invCount(hero, "item_zombie_hand"), 20),
                pLine("Деньги", hero.money, 2000)
            )
            32 -> listOf(
                pLine("Платы", invCount(hero, "item_electronic_board"), 2),
                pLine("Чипы", invCount(hero, "item_chip"), 2),
                pLine("Дисплеи", invCount(hero, "item_display"), 2)
            )
            33 -> listOf(
                pLine("Эмиссионные ядра", invCount(hero, "item_emission_core"), 2),
                pLine("Изолента", invCount(hero, "item_izolenta"), 3),
                pLine("Провода", invCount(hero, "item_wire"), 3)
            )
            // invCountMin counts only stacks whose lootMobLevel is at least 6, so lower-level
            // items of the same type do not advance this line.
            34 -> listOf(pLine("Ноги кабана ур.6+", invCountMin(hero, "item_kaban_legg", 6), 10))
            35 -> listOf(pLine("Головы собак ур.6+", invCountMin(hero, "item_dog_wear", 6), 10))
            36 -> listOf(pLine("Ноги кабана ур.9+", invCountMin(hero, "item_kaban_legg", 9), 12))
            37 -> listOf(pLine("Головы собак ур.9+", invCountMin(hero, "item_dog_wear", 9), 15))
            38 -> listOf(
                pLine("Головы собак ур.10+", invCountMin(hero, "item_dog_wear", 10), 60),
                pLine("Ноги кабана ур.10+", invCountMin(hero, "item_kaban_legg", 10), 25),
                pLine("Специи", invCount(hero, "item_spec"), 2)
            )
            39 -> listOf(
                pLine("Руки зомби ур.10+", invCountMin(hero, "item_zombie_hand", 10), 45),
                pLine("Клык Борова", invCount(hero, "item_fangs_max"), 1),
                pLine("Специи", invCount(hero, "item_spec"), 3)
            )
            40 -> listOf(
                pLine("Ноги кабана ур.10+", invCountMin(hero, "item_kaban_legg", 10), 20),
                pLine("Клыки кабана ур.10+", invCountMin(hero, "item_fangs", 10), 35),
                pLine("Специи", invCount(hero, "item_spec"), 4)
            )
            41 -> listOf(
                pLine("Клыки кабана ур.10+", invCountMin(hero, "item_fangs", 10), 15),
                pLine("Мох ур.10+", invCountMin(hero, "item_moh", 10), 10),
                pLine("Специи", invCount(hero, "item_spec"), 5)
            )
            42 -> listOf(
                pLine("Руки зомби ур.10+", invCountMin(hero, "item_zombie_hand", 10), 20),
                pLine("Ноги кабана ур.10+", invCountMin(hero, "item_kaban_legg", 10), 10),
                pLine("Вазелин ур.10+", invCountMin(hero, "item_vazelin", 10), 12),
                pLine("Специи", invCount(hero, "item_spec"), 6)
            )
            43 -> listOf(
                pLine("Мох ур.10+", invCountMin(hero, "item_moh", 10), 25),
                pLine("Руки зомби ур.10+", invCountMin(hero, "item_zombie_hand", 10), 60),
                pLine("Специи", invCount(hero, "item_spec"), 10)
            )
            44 -> listOf(pLine("Патроны 9x19", invCount(hero, "item_ammo_9x19"), 600))
            // The tutorial kill lines use the same subtract-and-clamp pattern, with the tutorial
            // start counters as their baseline.
            100 -> listOf(
                pLine("Убито собак", (hero.killsDog - hero.tutorialDogKillsStart).coerceAtLeast(0), 2),
                pLine("Убито кабанов", (hero.killsKaban - hero.tutorialKabanKillsStart).coerceAtLeast(0), 2)
            )
            101 -> listOf(pLine("Учебные трубки", invCount(hero, "item_truba_tutorial"), 2))
            102 -> listOf(pLine("Артефакт", invCount(hero, "art_future"), 1))
            201 -> listOf(
                pLine("Убито кабанов", (hero.killsKaban - hero.popKabanKillsStart).coerceAtLeast(0), 15),
                pLine("Ноги кабана ур.6+", invCountMin(hero, "item_kaban_legg", 6), 5)
            )
            202 -> listOf(pLine("Убито собак", (hero.killsDog - hero.popDogKillsStart).coerceAtLeast(0), 23))
            203 -> listOf(pLine("Нитки", invCount(hero, "item_thread"), 5))
            204 -> listOf(
                pLine("Нитки", invCount(hero, "item_thread"), 10),
                pLine("Ткань", invCount(hero, "item_textile"), 35)
            )
            BAR_BOUNTY_ID -> buildBarBountyProgress(hero)
            else -> emptyList()
        }
    }

    /** Строки прогресса для заказа от бармена (JSON + киллы героя). */
    private fun buildBarBountyProgress(hero: Hero): List<Pair<String, Boolean>> {
        // A blank JSON string means no bounty, so no lines are shown.
        val j = hero.barBountyJson
        if (j.isBlank()) return emptyList()
        return try {
            val root = JsonReader().parse(j)
            // A missing or non-array "lines" value also gives an empty list, not a partial one.
            val arr = root.get("lines") ?: return emptyList()
            if (!arr.isArray) return emptyList()
            val out = ArrayList<Pair<String, Boolean>>()
            // JsonValue children form a linked list, so the loop walks from child through next
            // until null.
            var c = arr.child
            while (c != null) {
                val kind = c.getString("kind", "")
                // A missing "need" defaults to 0, which makes that line complete at once because
                // the clamped have is never negative. A missing "start" counts the hero's whole
                // kill total.
                val need = c.getInt("need", 0)
                val start = c.getInt("start", 0)
                // For example, kind "bandit" with start 12, need 10 and killsBandit 18 gives have
                // 6, shown as "Убито бандитов: 6/10" with false.
                val have = barBountyKillsForKind(hero, kind) - start
                val word = barBountyMobWord(kind)
                out.add(pLine("Убито $word", have.coerceAtLeast(0), need))
                c = c.next
            }
            out
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Maps a kind string to the hero's total kill counter for that mob. Any other kind gives 0, so
     * its line stays at zero progress.
     */
    private fun barBountyKillsForKind(hero: Hero, kind: String): Int {
        return when (kind) {
            "zombie" -> hero.killsZombie
            "bandit" -> hero.killsBandit
            "kaban" -> hero.killsKaban
            "dog" -> hero.killsDog
            else -> 0
        }
    }

    /**
     * Gives the display word for the mob kind, and falls back to the raw kind string for unknown
     * kinds.
     */
    private fun barBountyMobWord(kind: String): String {
        return when (kind) {
            "zombie" -> "зомби"
            "bandit" -> "бандитов"
            "kaban" -> "кабанов"
            "dog" -> "собак"
            else -> kind
        }
    }

    /**
     * Sums the count of every entry in both the bag and the equipped list whose template typeItem
     * equals type, so equipped items count toward quests too. Entries of any Impl subtype qualify,
     * whatever their loot level.
     */
    private fun invCount(hero: Hero, type: String): Int {
        var c = 0
        for (i in 0 until hero.inventory.items.size) {
            val im = hero.inventory.items[i] as com.belvofen.pzoresources.items.Impl
            if (im.template.typeItem == type) c += im.count
        }
        for (i in 0 until hero.inventory.equip.size) {
            val im = hero.inventory.equip[i] as com.belvofen.pzoresources.items.Impl
            if (im.template.typeItem == type) c += im.count
        }
        return c
    }

    /**
     * Uses the same two loops as invCount, but only Impl.Item entries with lootMobLevel at or
     * above minLvl contribute. Other Impl subtypes of the same type are skipped.
     */
    private fun invCountMin(hero: Hero, type: String, minLvl: Int): Int {
        var c = 0
        for (i in 0 until hero.inventory.items.size) {
            val im = hero.inventory.items[i] as com.belvofen.pzoresources.items.Impl
            if (im.template.typeItem != type) continue
            if (im is com.belvofen.pzoresources.items.Impl.Item) {
                if (im.lootMobLevel >= minLvl) c += im.count
            }
        }
        for (i in 0 until hero.inventory.equip.size) {
            val im = hero.inventory.equip[i] as com.belvofen.pzoresources.items.Impl
            if (im.template.typeItem != type) continue
            if (im is com.belvofen.pzoresources.items.Impl.Item) {
                if (im.lootMobLevel >= minLvl) c += im.count
            }
        }
        return c
    }

    private fun pLine(label: String, have: Int, need: Int): Pair<String, Boolean> {
        // The displayed count is capped at need so the text never shows something like 12/10,
        // while the flag uses the uncapped value. For example, have 12 and need 10 give "label:
        // 10/10" with true, and need 0 always gives true.
        val h = have.coerceAtMost(need)
        return "$label: $h/$need" to (have >= need)
    }
}
