/*
 * Caches values in a static map shared by the whole JVM and keeps a second index from upper-cased
 * table name to the keys read from that table. Invalidation finds the entries to drop through that
 * index.
 */
package com.adventnet.servicedesk.util;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache of values read from the database. Each entry is registered against the tables it
 * was read from, and every write through the DataAccessUtil wrappers drops the entries of the
 * tables written.
 */
public class CacheUtil {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> KEYS_BY_TABLE = new ConcurrentHashMap<>();

    /** Null when absent. */
    public static Object getFromCache(String key) {
        return CACHE.get(key);
    }

    /**
     * A null value removes the key instead, because ConcurrentHashMap cannot hold nulls. tables
     * must be non-null, and a key listed under several tables is dropped when any one of them is
     * written.
     */
    public static void addToCache(String key, Object value, List<String> tables) {
        if (value == null) {
            CACHE.remove(key);
            return;
        }
        for (String table : tables) {
            KEYS_BY_TABLE.computeIfAbsent(table.toUpperCase(Locale.ROOT), k -> ConcurrentHashMap.newKeySet()).add(key);
        }
        CACHE.put(key, value);
    }

    /** Drops every entry registered against one of the tables (names in any case). */
    public static void removeFromCacheForTables(Collection<String> tables) {
        for (String table : tables) {
            // The whole key set of the table is removed, so entries cached afterwards must
            // register again.
            Set<String> keys = KEYS_BY_TABLE.remove(table.toUpperCase(Locale.ROOT));
            if (keys != null) {
                keys.forEach(CACHE::remove);
            }
        }
    }
}
