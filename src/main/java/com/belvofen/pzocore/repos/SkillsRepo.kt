/*
 * Reads a fixed list of skill JSON files into an id-keyed map, then loads one icon texture per
 * distinct skill id. Each skill gets a branch, and allByBranch returns that branch's skills in a
 * stable display order. init must finish before icons is touched, and the icon loop reads the map
 * only after all files are parsed.
 */
package com.belvofen.pzocore.repos

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import org.json.JSONObject

object SkillsRepo {

    enum class Branch(val id: Int, val title: String) {
        COMBAT(0, "Бой"),
        SURVIVAL(1, "Выживание"),
        SUPPORT(2, "Поддержка");

        companion object {
            /**
             * An id with no matching branch falls back to COMBAT instead of failing, so a branch
             * value of 7 yields COMBAT.
             */
            fun byId(id: Int): Branch = entries.firstOrNull { it.id == id } ?: COMBAT
        }
    }

    data class SkillData(
        val id: Int,
        val branch: Branch,
        val name: String,
        val description: String,
        val price: Int,
        val group: String,
        val icon: String,
        val minLevel: Int
    )

    val skillsById = HashMap<Int, SkillData>()
    /**
     * Reading this before init runs throws UninitializedPropertyAccessException, because lateinit
     * has no default value.
     */
    lateinit var icons: HashMap<Int, Texture>

    fun init() {
        val configs = listOf(
            "skills/hunter.json",
            "skills/hodok.json",
            "skills/remontnik_1.json",
            "skills/est_zaryad.json",
            "skills/skorost_perezaradki_1.json",
            "skills/skorost_perezaradki_2.json",
            "skills/skorost_perezaradki_3.json",
            "skills/zhivoder.json",
            "skills/tochnost_1.json",
            "skills/sprinter.json",
            "skills/tolstokozh.json",
            "skills/tyazheloves_1.json",
            "skills/tyazheloves_2.json",
            "skills/zdorovyak.json",
            "skills/ischeyka.json",
            "skills/zhadina.json",
            "skills/remontnik_2.json",
            "skills/tochnost_2.json",
            "skills/akkuratnost_oruzhiya.json",
            "skills/tochnost_3.json",
            "skills/shans_krita_1.json",
            "skills/shans_krita_2.json",
            "skills/sila_krita_1.json",
            "skills/sila_krita_2.json",
            "skills/prodazha_resursov.json",
            "skills/skidka_pokupki.json",
            "skills/dvoynoy_loot.json",
            "skills/poyas_artifactov_1.json",
            "skills/ekonomiya_batarei_mza.json",
            "skills/dalnost_vidimosti.json",
            "skills/dalnost_oruzhiya_1.json",
            "skills/dalnost_oruzhiya_2.json",
            "skills/dalnost_oruzhiya_3.json",
            "skills/regen_eda_koster.json",
            "skills/passivnyy_regen.json",
            "skills/poyas_artifactov_2.json",
            "skills/master_sinteza.json"
        )

        for (path in configs) {
            val json = JSONObject(Gdx.files.internal(path).readString("UTF-8"))
            val data = SkillData(
                id = json.getInt("id"),
                branch = Branch.byId(json.getInt("branch")),
                name = json.getString("name"),
                description = json.getString("description"),
                price = json.getInt("price"),
                group = json.getString("group"),
                icon = json.getString("icon"),
                minLevel = json.optInt("minLevel", 1)
            )
            // A later file with an already-used id replaces the earlier skill, so the icon loop
            // below loads only the surviving entry's icon.
            skillsById[data.id] = data
        }

        icons = HashMap()
        for (s in skillsById.values) {
            // Icon names are resolved under the "skillsicons/" asset folder, so an icon of "a.png"
            // loads "skillsicons/a.png".
            icons[s.id] = Texture(Gdx.files.internal("skillsicons/${s.icon}"))
        }
    }

    /**
     * Sorts by price, then minLevel, then id, all ascending, so (price 100, minLevel 1, id 9)
     * comes before (price 100, minLevel 2, id 3).
     */
    fun allByBranch(branch: Branch): List<SkillData> {
        return skillsById.values
            .filter { it.branch == branch }
            .sortedWith(compareBy({ it.price }, { it.minLevel }, { it.id }))
    }
}
