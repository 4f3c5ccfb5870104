/*
 * Holds one map's tile grid and placed objects and turns them into a JSON string. encode builds a
 * root object with a "tileMap" section and an "objects" array. The "tileMap" section holds the
 * texture path relative to the map file's folder, the column and row counts, and one x/y/id entry
 * per cell. The "objects" array holds x, y, obj and an optional "data" entry for each object.
 * encode does not write object ids. getNewId works out the next unused id from the in-memory
 * objects list.
 */
package com.belvofen.pzoresources

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

data class PzoMap(
    val file: String,
    val tileMap: TileMap,
    val objects: ArrayList<MapObject>
) {

    data class TileMap  (
        val tileTexture: String,
        val columns: Int,
        val rows: Int,
        val tileMap: HashMap<Cell, Int>
    )

    data class MapObject (
        val id: Int,
        val obj: String,
        var customData: JSONObject,
        var x: Int,
        var y: Int
    )

    data class Cell (
        val x: Int,
        val y: Int
    )

    /**
     * Returns one more than the largest existing id, counting from 0. An empty list gives 1, and
     * ids 3, 7 and 5 give 8. Gaps left below the maximum are never reused.
     */
    fun getNewId(): Int{
        var id = 0
        objects.forEach {
            if (id < it.id) {
                id = it.id
            }
        }
        id++
        return id
    }

    fun encode(): String{

        // The map file path needs a parent directory, because this folder is the base against
        // which the texture path is made relative.
        val mapFile = File(file).parentFile
        val pzoMapJson = JSONObject()

        val tileMapJson = JSONObject()
        val tileMapTextureJson = JSONObject()
        // Texture path is stored relative to the map file's directory
        val textureRelativePath = mapFile.absoluteFile.toPath()
            .relativize(File(tileMap.tileTexture).absoluteFile.toPath())
            .toString().replace(File.separatorChar, '/')
        // If the texture lies outside that directory, the stored path climbs out of it with "..".
        tileMapTextureJson.put("path", textureRelativePath)
        // The grid size is stored inside the texture object, beside the path, rather than at the
        // top level of "tileMap".
        tileMapTextureJson.put("columns", tileMap.columns)
        tileMapTextureJson.put("rows", tileMap.rows)
        tileMapJson.put("texture", tileMapTextureJson)

        val tileMaptileMapJson = JSONArray()
        // Cells come from a HashMap, so their order in the array follows hash iteration and is not
        // fixed. Each cell appears only once, because cells are map keys.
        tileMap.tileMap.forEach { (cell, id) ->
            val itemJson = JSONObject()
            itemJson.put("x",cell.x)
            itemJson.put("y",cell.y)
            itemJson.put("id",id)
            tileMaptileMapJson.put(itemJson)
        }
        tileMapJson.put("tileMap",tileMaptileMapJson)
        pzoMapJson.put("tileMap",tileMapJson)

        val objectsJson = JSONArray()
        objects.forEach {
            val objectJson = JSONObject()
            objectJson.put("x", it.x)
            objectJson.put("y", it.y)
            objectJson.put("obj", it.obj)
            // Objects with an empty customData get no "data" key at all, so a reader must treat a
            // missing "data" as empty.
            if (!it.customData.isEmpty) {
                objectJson.put("data", it.customData)
            }
            objectsJson.put(objectJson)
        }
        pzoMapJson.put("objects",objectsJson)

        // The JSON is returned as one compact string with no indentation.
        return pzoMapJson.toString()
    }

}
