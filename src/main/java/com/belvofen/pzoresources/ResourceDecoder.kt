/*
 * Turns JSON resource descriptions into PzoObject and PzoMap values, reading every file through a
 * caller-supplied loader so the JSON can come from any source. decodeObject first collects media,
 * recursing into include entries and merging their media into its own. It then passes the merged
 * media and the included objects to readStates, which walks the states tree and builds a drawing
 * list for each dotted state path, starting at root. File references in objects and maps are
 * resolved against the directory of the file that names them. readAABB and readActiveZones turn
 * optional arrays into lists and return empty lists when the array is absent.
 */
package com.belvofen.pzoresources

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object ResourceDecoder {
    fun decodeObject(
        path: String,
        loader: (String) -> JSONObject
    ):PzoObject {
        // Every media, include and sprite file named below gets this directory as a prefix, so
        // file tree.png inside res/obj/tree.json becomes res/obj/tree.png.
        val parentPath = File(path).parent
        val json = loader(path)
        val name = json.getString("name")
        val width = json.getInt("width")
        val height = json.getInt("height")
        // optString yields an empty string when side is absent, so a missing or unrecognised value
        // falls back to Client.
        val side = when (json.optString("side")) {
            "client" -> PzoObject.Side.Client
            "server" -> PzoObject.Side.Server
            else -> PzoObject.Side.Client
        }
        val media = hashMapOf<String, PzoObject.Media>()

        val jsonMediaList = json.getJSONObject("media")

        val includeObjects = hashMapOf<String, PzoObject>()
        // Each key of media names one entry, and its type decides whether it becomes media here or
        // a decoded object kept only in includeObjects; any other type throws.
        for (nameMedia in jsonMediaList.keySet()) {
            val jsonMedia = jsonMediaList.getJSONObject(nameMedia)
            when (val type = jsonMedia.getString("type")) {
                "texture" ->
                {
                    // The fallback works the same way as for side: an absent or unknown drawtype
                    // means Diffuse.
                    val drawType = when (jsonMedia.optString("drawtype")) {
                        "diffuse" -> PzoObject.DrawType.Diffuse
                        "light" -> PzoObject.DrawType.Light
                        else -> PzoObject.DrawType.Diffuse
                    }
                    val textureFile = "$parentPath/${jsonMedia.getString("file")}"

                    media[nameMedia] =
                        PzoObject.Media.Texture(nameMedia, textureFile, drawType)
                }
                "include" -> {
                    val includePath = "$parentPath/${jsonMedia.getString("file")}"
                    // The included file resolves its own media and includes relative to its own
                    // directory and uses the same loader.
                    val includeObject = decodeObject(includePath, loader)

                    includeObjects[nameMedia] = includeObject
                }
                "sound" -> {
                    val soundFile = "$parentPath/${jsonMedia.getString("file")}"

                    media[nameMedia] = PzoObject.Media.Sound(nameMedia, soundFile)
                }
                "animation" ->
                {
                    val drawType = when (jsonMedia.optString("drawtype")) {
                        "diffuse" -> PzoObject.DrawType.Diffuse
                        "light" -> PzoObject.DrawType.Light
                        else -> PzoObject.DrawType.Diffuse
                    }
                    // columns and rows are required, because getInt throws when either is missing.
                    val countColumn = jsonMedia.getInt("columns")
                    val countRow = jsonMedia.getInt("rows")
                    val spriteFile = "$parentPath/${jsonMedia.getString("file")}"

                    media[nameMedia] = PzoObject.Media.Animation(nameMedia, spriteFile, countColumn, countRow, drawType)
                }
                else -> throw Exception("Unknown type")
            }
        }

        // Included media is merged after the loop, so an included name overwrites an entry of the
        // same name declared here. Merging also lets readStates find included media by name.
        for (entry in includeObjects) {
            media.putAll(entry.value.media)
        }

        val jsonObject = json.getJSONObject("states")
        // The result maps dotted paths such as root and root.walk to their drawing lists; the cast
        // only widens the ArrayList values to List.
        val states = readStates("root", includeObjects, media, jsonObject) as HashMap<String, List<PzoObject.State>>
        val aabb = readAABB(json.optJSONArray("aabb"))
        val actionZones = readActiveZones(json.optJSONArray("active-zones"))
        // A missing data object becomes an empty one, so PzoObject always receives a non-null
        // JSONObject.
        val data = json.optJSONObject("data") ?: JSONObject()

        return PzoObject(path, name, width, height, aabb, actionZones, media, states, side, data)
    }

    fun decodeMap(
        path: String,
        loader: (String) -> JSONObject
    ):PzoMap {
        val parentPath = File(path).parent
        val json = loader(path)

        val tileMap = hashMapOf<PzoMap.Cell, Int>()

        val tileMapJson = json.getJSONObject("tileMap")
        val tileArray = tileMapJson.getJSONArray("tileMap")
        // Each tile is keyed by its x and y cell, so a repeated cell keeps the id of the last
        // entry for it.
        for (i in 0 ..< tileArray.length())
        {
            val position = PzoMap.Cell(tileArray.getJSONObject(i).getInt("x"), tileArray.getJSONObject(i).getInt("y"))
            tileMap[position] = tileArray.getJSONObject(i).getInt("id")
        }

        // Map objects get ids 1, 2, 3 and so on in array order, so the first entry in objects has
        // id 1; ids are unique only within one decoded map.
        var id = 1

        val clientObjectPositioning = arrayListOf<PzoMap.MapObject>()
        val objectArray = json.getJSONArray("objects")
        for (i in 0..<objectArray.length())
            clientObjectPositioning.add(PzoMap.MapObject(id++,
                objectArray.getJSONObject(i).getString("obj"),
                objectArray.getJSONObject(i).optJSONObject("data") ?: JSONObject(),
                objectArray.getJSONObject(i).getInt("x"), objectArray.getJSONObject(i).getInt("y")))

        // The tile texture path is resolved against the map file's directory, like media paths in
        // decodeObject; columns and rows are required.
        return PzoMap(path, PzoMap.TileMap("$parentPath/${tileMapJson.getJSONObject("texture").getString("path")}",
            tileMapJson.getJSONObject("texture").getInt("columns"),
            tileMapJson.getJSONObject("texture").getInt("rows"),
            tileMap), clientObjectPositioning)
    }

    /**
     * Builds the drawing list for one node of the states tree and, recursively, for each nested
     * group under it. The first pass handles includes and media references. The second pass
     * descends into every key that names no media and uses stateName plus that key as the child
     * path, for example root.idle.
     */
    private fun readStates(
        stateName: String,
        includeMap: HashMap<String, PzoObject>,
        mediaMap: HashMap<String, PzoObject.Media>,
        jsonNode: JSONObject,
    ): HashMap<String, ArrayList<PzoObject.State>> {
        val states = hashMapOf<String, ArrayList<PzoObject.State>>()
        val params = arrayListOf<PzoObject.State>()

        for (nodeName in jsonNode.keySet()) {
            if (includeMap.containsKey(nodeName)) {
                // An include's states are copied under this path after removing a leading root
                // plus any one character: with stateName root, root.walk becomes root.walk again,
                // while the include's own root key becomes root.root.
                includeMap[nodeName]?.states?.let { includeStates ->
                    for (entry in includeStates) {
                        // TODO: нужно ли выкидывать
                        states["$stateName.${entry.key.replace("^root.".toRegex(), "")}"] = ArrayList(entry.value)
                    }
                }
                continue
            }

            // The lookup uses the merged media map, so a state node may refer to media declared in
            // an included object.
            when (val media = mediaMap[nodeName]) {
                is PzoObject.Media.Animation -> {
                    val animationJson = jsonNode.getJSONObject(nodeName)

                    // Читаем массив frames
                    val framesArray = arrayListOf<Int>()
                    // frames is required, and its int indices keep the order given in the file.
                    val framesJson = animationJson.getJSONArray("frames")
                    for (i in 0 ..< framesJson.length()) {
                        framesArray.add(framesJson.getInt(i))
                    }

                    // Читаем speed
                    val speed = animationJson.getDouble("speed").toFloat()

                    // Читаем loop
                    val loop = animationJson.optBoolean("loop", true)

                    // Читаем padding
                    val paddingJson = animationJson.optJSONObject("padding")
                    // A missing padding object defaults to 0, and so does a missing x or y inside
                    // it; position below follows the same rule.
                    val padding = if (paddingJson != null) {
                        PzoObject.Padding(
                            x = paddingJson.optInt("x", 0),
                            y = paddingJson.optInt("y", 0)
                        )
                    } else{
                        PzoObject.Padding(x = 0, y = 0)
                    }

                    // Читаем position
                    val positionJson = animationJson.optJSONObject("position")
                    val position = if (positionJson != null) {
                        PzoObject.Position(
                            x = positionJson.optInt("x", 0),
                            y = positionJson.optInt("y", 0)
                        )
                    } else {
                        PzoObject.Position(x = 0, y = 0)
                    }

                    // Читаем is-visible (если есть)
                    val isVisible = animationJson.optBoolean("isVisible", true)

                    // Читаем z-index (если есть)
                    val zIndex = animationJson.optInt("z-index", 0)

                    // When keys are absent, loop and isVisible default to true and z-index to 0,
                    // but speed has no default because getDouble throws.
                    params.add(
                        PzoObject.State.Animation(
                            media = nodeName,
                            frames = framesArray,
                            speed = speed,
                            position = position,
                            padding = padding,
                            zIndex = zIndex,
                            isVisible = isVisible,
                            loop = loop
                        )
                    )
                }
                is PzoObject.Media.Texture -> {
                    val textureJson = jsonNode.getJSONObject(nodeName)

                    // Читаем padding
                    val paddingJson = textureJson.optJSONObject("padding")
                    val padding = if (paddingJson != null) {
                        // TODO: вычислять относительно общего размера
                        PzoObject.Padding(
                            x = paddingJson.optInt("x", 0),
                            y = paddingJson.optInt("y", 0)
                        )
                    } else {
                        PzoObject.Padding(x = 0, y = 0)
                    }

                    // Читаем position
                    val positionJson = textureJson.optJSONObject("position")
                    val position = if (positionJson != null) {
                        // TODO: вычислять относительно общего размера
                        PzoObject.Position(
                            x = positionJson.optInt("x", 0),
                            y = positionJson.optInt("y", 0)
                        )
                    } else {
                        PzoObject.Position(x = 0, y = 0)
                    }

                    // Читаем is-visible (если есть)
                    val isVisible = textureJson.optBoolean("isVisible", true)

                    // Читаем z-index (если есть)
                    val zIndex = textureJson.optInt("z-index", 0)
                    // Parameters are appended in the key iteration order of the JSON object, which
                    // org.json does not tie to file order.
                    params.add(
                        PzoObject.State.Texture(
                            media = nodeName,
                            position = position,
                            padding = padding,
                            isVisible = isVisible,
                            zIndex = zIndex
                        )
                    )
                }
                is PzoObject.Media.Sound -> {
                    val soundJson = jsonNode.getJSONObject(nodeName)
                }

                // Keys that name no media add nothing here, because the second pass handles them
                // as nested groups.
                null -> {}
            }
        }

        // Every visited group gets an entry, which is an empty list if the group holds only nested
        // groups or includes.
        states[stateName] = params

        // Nodes without media are nested state groups
        for (nodeName in jsonNode.keySet()) {
            // Include keys are not media names, so they are descended into as well, and their
            // values must be JSON objects like any group.
            if (mediaMap[nodeName] != null) continue

            val childNodeJson = jsonNode.getJSONObject(nodeName)
            val childStates = readStates("$stateName.$nodeName", includeMap, mediaMap,
                childNodeJson
            )
            // Child results are merged into this level's map, so a path produced both here and by
            // a child keeps the child's list.
            states.putAll(childStates)
        }

        return states
    }

    /**
     * An absent aabb yields an empty list, and each entry that is present needs all four integer
     * fields or getInt throws.
     */
    private fun readAABB(jsonArray: JSONArray?): ArrayList<PzoObject.AABB> {
        if (jsonArray == null) {
            return arrayListOf()
        }

        val aabbList = arrayListOf<PzoObject.AABB>()

        for (i in 0 ..< jsonArray.length()) {
            val aabbObj = jsonArray.getJSONObject(i)

            aabbList.add(PzoObject.AABB(
                x = aabbObj.getInt("x"),
                y = aabbObj.getInt("y"),
                width = aabbObj.getInt("width"),
                height = aabbObj.getInt("height")
            ))
        }

        return aabbList
    }

    private fun readActiveZones(jsonArray: JSONArray?): ArrayList<PzoObject.ActionZone> {
        // An absent active-zones array yields an empty list rather than null.
        if (jsonArray == null) {
            return arrayListOf()
        }

        val activeZonesList = arrayListOf<PzoObject.ActionZone>()

        for (i in 0 ..< jsonArray.length()) {
            val activeZoneObj = jsonArray.getJSONObject(i)

            val x = activeZoneObj.getInt("x")
            val y = activeZoneObj.getInt("y")
            val width = activeZoneObj.getInt("width")
            val height = activeZoneObj.getInt("height")

            // in and out are required strings, because getString throws when either is absent.
            val inAction = activeZoneObj.getString("in")
            val outAction = activeZoneObj.getString("out")

            // The integer JSON values are widened to Float, so a zone at x 3 is stored as 3.0.
            activeZonesList.add(PzoObject.ActionZone(x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat(), inAction, outAction))
        }

        return activeZonesList
    }
}
