/*
 * Suspending storage that reads and writes the whole city cache as one keyed map.
 */
package com.quaririo.zhengdian.data.map

interface CityCacheStore {
    suspend fun read(): Map<String, CityCacheRecord>

    suspend fun write(records: Map<String, CityCacheRecord>)
}
