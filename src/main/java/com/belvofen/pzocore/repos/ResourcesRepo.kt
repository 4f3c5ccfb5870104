/*
 * Loads a fixed list of NPC config files from internal assets into a map keyed by each config's
 * id, together with the dialog JSON that each config points to. init must run before npcData is
 * read, since the map starts empty.
 */
package com.belvofen.pzocore.repos

import com.badlogic.gdx.Gdx
import org.json.JSONObject

object ResourcesRepo {

    data class NpcData(
        val name: String,
        val skin: String,
        val dialogs: JSONObject
    )

    /**
     * Keyed by the config's "id" field rather than by its path, so two configs with the same id
     * leave only the one listed later.
     */
    val npcData = HashMap<String, NpcData>()

    fun init() {
        val configs = listOf(
            "npc/nightmare/npc.json",
            "npc/pennant/npc.json",
            "npc/nail/npc.json",
            "npc/tech/npc.json",
            "npc/hunter/npc.json",
            "npc/dad/npc.json",
            "npc/prokhor/npc.json",
            "npc/sklad/npc.json",
            "npc/barman/npc.json",
            "npc/fakeguard/npc.json",
            "npc/guide/npc.json",
            "npc/pop/npc.json",
            "npc/madman/npc.json",
            "npc/gourmet/npc.json",
            "npc/boroda/npc.json",
            "npc/simonov/npc.json",
            "npc/pilyulkin/npc.json",
            "npc/zhivoderov/npc.json"
        )
        for (config in configs) {
            val configFile = Gdx.files.internal(config)
            // A missing "id", "name", "skin" or "dialogs" key makes getString throw, which stops
            // init part way and keeps only the NPCs loaded so far.
            val data = JSONObject(configFile.readString("UTF-8"))

            val id = data.getString("id")
            val name = data.getString("name")
            val skin = data.getString("skin")

            // Dialogs path is relative to the directory of the npc.json
            val dialogsPath = configFile.parent().path() + "/" + data.getString("dialogs")
            val dialogsFile = Gdx.files.internal(dialogsPath)

            npcData[id] = NpcData(
                name = name,
                skin = skin,
                dialogs = JSONObject(dialogsFile.readString("UTF-8"))
            )
        }
    }
}
