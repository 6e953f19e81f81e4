package com.sap.cloud.mobile.foundation.cache

import android.content.Context
import com.sap.cloud.mobile.foundation.securestore.SecureKeyValueStore
import java.io.Serializable

/**
 * An encrypted cache of at most [capacity] entries, kept in a [SecureKeyValueStore] named [name];
 * when it is full, the entry put longest ago makes room.
 */
class SecureStoreCache<T : Serializable>(context: Context, private val capacity: Int, name: String) {
    private val store = SecureKeyValueStore(context.applicationContext, name)

    /**
     * Opens the cache with [key]; see [SecureKeyValueStore.open].
     */
    @Synchronized
    fun open(key: ByteArray) = store.open(key)

    @Synchronized
    fun isOpen(): Boolean = store.isOpen

    /**
     * The keys, oldest entry first.
     */
    @Synchronized
    fun keys(): List<String> = store.keys().mapNotNull { key -> entry(key)?.let { key to it.first } }
        .sortedBy { it.second }.map { it.first }

    @Synchronized
    fun get(key: String): T? = entry(key)?.second

    /**
     * Puts [value] under [key], dropping the oldest entries beyond the capacity.
     */
    @Synchronized
    fun put(key: String, value: T) {
        val next = (store.keys().mapNotNull { entry(it)?.first }.maxOrNull() ?: 0L) + 1
        store.put(key, Pair(next, value))
        val keys = keys()
        keys.take((keys.size - capacity).coerceAtLeast(0)).forEach { store.remove(it) }
    }

    @Synchronized
    fun remove(key: String) = store.remove(key)

    @Synchronized
    fun removeAll() = store.removeAll()

    @Suppress("UNCHECKED_CAST")
    private fun entry(key: String): Pair<Long, T>? = store.getSerializable<Pair<Long, T>>(key)
}
