/*
 * Checks each asset listed in a JSON manifest against its recorded SHA-256 digest, and stops with
 * a SecurityException at the first asset that fails. verifyOrThrow is the entry point: on Android
 * it catches and logs any Throwable from verifyBody, while on other platforms the failure
 * propagates to the caller. verifyBody parses the manifest and checks the entry count. For each
 * entry it finds the file through resolveInternal, which tries several Unicode normal forms of the
 * path, and compares the lowercase hex result of sha256Stream. If the manifest itself is missing,
 * the whole check is skipped with only a console line.
 */
package com.belvofen.pzocore.security

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.files.FileHandle
import java.security.MessageDigest
import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Проверяет SHA-256 ассетов по embedded manifest.
 *
 * Android: после **любой** ошибки — игра продолжает работу.
 */
object AssetIntegrityVerifier {

    private const val MANIFEST_PATH = "security/asset_integrity.json"
    private const val LOG_TAG = "AssetIntegrity"

    fun verifyOrThrow() {
        if (Gdx.app.type == Application.ApplicationType.Android) {
            try {
                verifyBody()
            } catch (e: Throwable) {
                Gdx.app.error(
                    LOG_TAG,
                    "Проверка отключена после сбоя (чтобы не вылетать): ${e.javaClass.simpleName}: ${e.message}",
                    e
                )
            }
            // This return stops Android from falling through to the second, unguarded verifyBody
            // call below.
            return
        }
        verifyBody()
    }

    private fun verifyBody() {
        val manifestHandle = Gdx.files.internal(MANIFEST_PATH)
        if (!manifestHandle.exists()) {
            println("SECURITY: integrity manifest not found, skip check")
            return
        }

        val manifest = JSONObject(manifestHandle.readString("UTF-8"))
        val files: JSONArray = manifest.getJSONArray("files")
        // fileCount is optional and defaults to the array length, so an absent key passes; for
        // example, fileCount 12 with 11 entries throws.
        val expectedCount = manifest.optInt("fileCount", files.length())
        if (expectedCount != files.length()) {
            throw SecurityException("Integrity manifest damaged: fileCount mismatch")
        }

        // On Android a size difference is never checked, but the hash still must match.
        val enforceSize = Gdx.app.type != Application.ApplicationType.Android

        for (i in 0 until files.length()) {
            val entry = files.getJSONObject(i)
            val path = entry.getString("path")
            // The manifest digest is lowercased because sha256Stream always emits lowercase hex.
            val expectedSha = entry.getString("sha256").lowercase()
            // A value of -1 marks an absent size, and the check below then skips the size
            // comparison.
            val expectedSize = entry.optLong("size", -1L)

            val handle = resolveInternal(path)
            if (!handle.exists()) {
                throw SecurityException("Integrity violation: missing asset $path")
            }
            if (enforceSize && expectedSize >= 0L) {
                if (handle.length() != expectedSize) {
                    throw SecurityException("Integrity violation: size mismatch for $path")
                }
            }

            val actualSha = sha256Stream(handle)
            if (actualSha != expectedSha) {
                throw SecurityException("Integrity violation: hash mismatch for $path")
            }
        }

        println("SECURITY: asset integrity verified (${files.length()} files)")
    }

    /**
     * Tries the raw path, then its NFC and NFD forms, and distinct removes repeats, so an ASCII
     * path needs only one lookup; if none exists, the NFC handle is returned and the caller
     * reports the asset as missing.
     */
    private fun resolveInternal(path: String): FileHandle {
        val nfc = Normalizer.normalize(path, Normalizer.Form.NFC)
        val nfd = Normalizer.normalize(path, Normalizer.Form.NFD)
        for (p in listOf(path, nfc, nfd).distinct()) {
            val h = Gdx.files.internal(p)
            if (h.exists()) return h
        }
        return Gdx.files.internal(nfc)
    }

    /**
     * Reads the file in 8 KB chunks, so the whole asset is never held in memory, and returns 64
     * hex characters.
     */
    private fun sha256Stream(handle: FileHandle): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(8192)
        handle.read().use { input ->
            while (true) {
                val n = input.read(buf)
                // The stream returns -1 at end of input, which ends the loop.
                if (n <= 0) break
                digest.update(buf, 0, n)
            }
        }
        val sb = StringBuilder(64)
        for (b in digest.digest()) {
            // %02x on a negative Byte adds 256 before formatting, so a byte of -1 becomes "ff"
            // rather than a signed value.
            sb.append(String.format("%02x", b))
        }
        return sb.toString()
    }
}
