/*
 * Stores city cache records as one JSON map in an atomic file that is kept out of backups. A read
 * returns an empty map when the file is missing, unreadable or malformed. A write replaces the
 * whole file at once, and the write is dropped if it fails on I/O.
 */
package com.quaririo.zhengdian.data.map

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class LocalCityCacheStore(
    context: Context,
) : CityCacheStore {
    private val file = AtomicFile(File(context.noBackupFilesDir, "city-labels-v1.json"))

    override suspend fun read(): Map<String, CityCacheRecord> = withContext(Dispatchers.IO) {
        try {
            Json.decodeFromString(file.readFully().decodeToString())
        } catch (_: FileNotFoundException) {
            emptyMap()
        } catch (_: IOException) {
            emptyMap()
        } catch (_: IllegalArgumentException) {
            // Malformed JSON is caught here, because kotlinx serialization errors extend
            // IllegalArgumentException.
            emptyMap()
        }
    }

    override suspend fun write(records: Map<String, CityCacheRecord>) {
        withContext(Dispatchers.IO) {
            val bytes = Json.encodeToString(records).encodeToByteArray()
            val stream = try {
                file.startWrite()
            } catch (_: IOException) {
                // If the write cannot start, the existing file is left as it was.
                return@withContext
            }

            try {
                stream.write(bytes)
                file.finishWrite(stream)
            } catch (_: IOException) {
                file.failWrite(stream)
            }
        }
    }
}
