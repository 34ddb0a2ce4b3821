package net.beltaza.chatgames.lib.storage;

import java.util.Map;

/**
 * Rows of text values, by namespace and key. Safe to call from any thread.
 */
public interface Storage {

    /** Every row of a namespace, by key; empty when there is none. */
    Map<String, Map<String, String>> readAll(String namespace);

    /** One row; an empty map when it is absent, never {@code null}. */
    Map<String, String> read(String namespace, String key);

    /** Replaces the row. */
    void write(String namespace, String key, Map<String, String> row);

    /** Puts what was written on disk. */
    void flush();

    void close();
}
