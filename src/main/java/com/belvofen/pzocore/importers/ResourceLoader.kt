/*
 * Loads client resources: JSON objects and maps through ResourceDecoder, whole directories of JSON
 * objects, and textures, animation frames and tile sets through libGDX. Textures from loadTexture
 * live in one shared cache keyed by path until resetTextureCache disposes them. loadTileTexture
 * builds a fresh texture on each call, outside that cache.
 */
package com.belvofen.pzocore.importers

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.belvofen.pzoresources.PzoMap
import com.belvofen.pzoresources.PzoObject
import com.belvofen.pzoresources.ResourceDecoder
import org.json.JSONObject
import java.io.File
import java.util.HashMap
import java.util.jar.JarFile

object ResourceLoader {

    fun load(path: String): PzoObject {
        // The decoder gets a callback that reads the file for a key as a UTF-8 JSONObject, and
        // loadMap passes the same kind of callback.
        return ResourceDecoder.decodeObject(path) { key ->
            val file = Gdx.files.internal(key)

            JSONObject(file.readString("UTF-8"))
        }
    }

    fun loadPath(path: String): List<PzoObject>{

        val fileHandle = Gdx.files.internal(path)
        val dirExists = fileHandle.exists()
        if (!dirExists) {
            println("CLIENT: ResourceLoader.loadPath dir NOT EXISTS: $path")
            return emptyList()
        }
        // Only names ending in .json are kept, and each is loaded in the order list() returns it.
        val items = fileHandle.list { _, name -> name.endsWith(".json") }

        if (items.isNotEmpty()) {
            println("CLIENT: ResourceLoader.loadPath dir=$path jsonCount=${items.size}")
            println("CLIENT: ResourceLoader.loadPath firstJson=[${items.take(10).joinToString { it.name() }}]")
            return items.map { load(it.path()) }
        }

        // Fallback: list() пустой — ищем .json-записи с этим префиксом прямо в jar, из которого загружен класс.
        val prefix = if (path.endsWith("/")) path else "$path/"
        val codeSource = ResourceLoader::class.java.protectionDomain?.codeSource?.location
        if (codeSource == null) {
            println("CLIENT: ResourceLoader.loadPath fallback: no codeSource for $path")
            return emptyList()
        }
        // If the code source cannot be opened as a jar, the fallback returns an empty list instead
        // of throwing.
        val jarFile = try {
            JarFile(File(codeSource.toURI()))
        } catch (t: Throwable) {
            println("CLIENT: ResourceLoader.loadPath fallback: can't open jar for $path: ${t.message}")
            return emptyList()
        }
        val found = jarFile.use { jar ->
            jar.entries().asSequence()
                .map { it.name }
                .filter { it.startsWith(prefix) && it.endsWith(".json") }
                .toList()
        }
        println("CLIENT: ResourceLoader.loadPath fallbackScan dir=$path jsonCount=${found.size}")
        // Fallback results are sorted by entry name, so the load order does not follow the jar's
        // entry order.
        return found.sorted().map { load(it) }
    }

    fun loadMap(path: String): PzoMap {
        return ResourceDecoder.decodeMap(path) { key ->
            val file = Gdx.files.internal(key)

            JSONObject(file.readString("UTF-8"))
        }
    }

    private val cacheTextures = HashMap<String, Texture>()

    /**
     * Сбрасывает кэш текстур, освобождая закэшированные Texture.
     */
    fun resetTextureCache() {
        // Dispose errors are ignored for each texture. The finally clears the map even if
        // iteration fails, so later loads create new textures.
        try {
            cacheTextures.values.forEach { tex ->
                runCatching { tex.dispose() }
            }
        } finally {
            cacheTextures.clear()
        }
    }

    fun loadTexture(textureFile: String): Texture {
        if (!cacheTextures.containsKey(textureFile)) {
            // These path fragments mark textures drawn as pixel art. They get no mipmaps and
            // Nearest filtering, so pixels stay sharp when scaled.
            val looksLikePixelArt =
                textureFile.contains("tilemap", ignoreCase = true) ||
                textureFile.contains("tiles", ignoreCase = true) ||
                textureFile.contains("tileset", ignoreCase = true) ||
                textureFile.endsWith("back.png", ignoreCase = true) ||
                textureFile.contains("/units/", ignoreCase = true) ||
                textureFile.contains("/mobs/", ignoreCase = true) ||
                textureFile.contains("/weapons/", ignoreCase = true) ||
                textureFile.contains("/effects/", ignoreCase = true) ||
                textureFile.contains("ano_fire.png", ignoreCase = true) ||
                textureFile.contains("ano_fire_idle.png", ignoreCase = true) ||
                textureFile.contains("ano_luzha.png", ignoreCase = true)

            val texture = if (looksLikePixelArt) {
                Texture(Gdx.files.internal(textureFile), false).apply {
                    setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest)
                    setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge)
                }
            } else {
                // Включаем генерацию мип-маппов с ClampToEdge
                Texture(Gdx.files.internal(textureFile), true).apply {
                    // Other textures get mipmaps, trilinear minification and linear magnification,
                    // for smoother downscaling.
                    setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear)
                    setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge)
                }
            }
            cacheTextures[textureFile] = texture
        }

        return cacheTextures[textureFile]!!
    }

    fun loadAnimation(spriteFile: String, columns: Int, rows: Int): Array<TextureRegion> {
        // The texture comes from the shared cache, so resetTextureCache, not the caller, releases
        // it.
        val heroTexture = loadTexture(spriteFile)
        // Frame size uses integer division, so leftover pixels at the right or bottom edge are
        // never used.
        val frameWidth = heroTexture.width / columns
        val frameHeight = heroTexture.height / rows

        val temp = TextureRegion.split(heroTexture, frameWidth, frameHeight)

        // Frames are flattened row by row: with 4 columns, index 5 is row 1, column 1.
        return Array<TextureRegion>(columns * rows) { i ->
            temp[i / columns][i % columns]
        }
    }

    fun loadTileTexture(path: String, columns: Int, rows: Int): TileMediaData {
        val texture = Texture(Gdx.files.internal(path), false).apply {
            setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest)
            setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge)
        }

        val strideW = texture.width / columns
        val strideH = texture.height / rows

        // Если шаг сетки больше тайла — тайл записан с отступом, вырезаем его со сдвигом внутрь ячейки
        if (strideW > TILE_SIZE && strideH > TILE_SIZE) {
            val inset = (strideW - TILE_SIZE) / 2
            val insetY = (strideH - TILE_SIZE) / 2
            val tiles = HashMap<Int, TextureRegion>()
            var index = 1
            for (row in 0 until rows) {
                for (col in 0 until columns) {
                    val x = col * strideW + inset
                    val y = row * strideH + insetY
                    tiles[index] = TextureRegion(texture, x, y, TILE_SIZE, TILE_SIZE)
                    index++
                }
            }
            return TileMediaData(tiles, TILE_SIZE, TILE_SIZE)
        }

        // Otherwise each grid cell is a whole tile, numbered from 1 row by row as in the padded
        // case.
        val split = TextureRegion.split(texture, strideW, strideH)
        var index = 1
        val tiles = HashMap<Int, TextureRegion>()
        for (row in split) {
            for (region in row) {
                tiles[index] = region
                index++
            }
        }
        return TileMediaData(tiles, strideH, strideW)
    }

    /**
     * Pixel size of the tile cut from the center of a padded grid cell.
     */
    private const val TILE_SIZE = 64
}
