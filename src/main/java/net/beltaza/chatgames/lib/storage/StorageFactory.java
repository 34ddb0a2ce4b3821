/*
 * Builds the stats storage as one YAML file in the plugin's data folder. Reads and writes only
 * touch an in-memory YamlConfiguration; write marks it dirty, and nothing reaches the disk until
 * flush or close saves the whole file. Every public method of YamlStorage is synchronized on the
 * instance.
 */
package net.beltaza.chatgames.lib.storage;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Builds the storage named in the {@code storage:} section: a YAML file in the plugin folder.
 */
public final class StorageFactory {

    public static final String DEFAULT_FILE = "stats.yml";

    private StorageFactory() {
    }

    /** @param section the {@code storage:} section, may be {@code null} */
    public static Storage baue(Plugin plugin, ConfigurationSection section) {
        // Without a storage section, or without a file key in it, the name falls back to
        // stats.yml.
        String name = section == null ? DEFAULT_FILE : section.getString("file", DEFAULT_FILE);
        return new YamlStorage(plugin, new File(plugin.getDataFolder(), name));
    }

    /** One YAML file: {@code namespace -> key -> row}. Every method holds the lock. */
    private static final class YamlStorage implements Storage {
        private final Plugin plugin;
        private final File file;
        private final YamlConfiguration yaml = new YamlConfiguration();
        /**
         * Set by write and cleared only after a successful save, so flush skips the disk when
         * nothing changed and tries again after a failed save.
         */
        private boolean dirty;

        YamlStorage(Plugin plugin, File file) {
            this.plugin = plugin;
            this.file = file;
            // An existing file is loaded, and a missing one is saved empty at once. A read error
            // or bad YAML ends construction; without the throw, a later flush would save an empty
            // tree over the unreadable file.
            try {
                if (file.isFile()) {
                    yaml.load(file);
                } else {
                    yaml.save(file);
                }
            } catch (IOException | InvalidConfigurationException e) {
                throw new IllegalStateException("Could not read " + file.getName() + ": " + e.getMessage(), e);
            }
        }

        @Override
        public synchronized Map<String, Map<String, String>> readAll(String namespace) {
            // Keys keep the file's order. A missing namespace gives an empty map, and a key whose
            // value is not a section gives an empty row.
            Map<String, Map<String, String>> rows = new LinkedHashMap<>();
            ConfigurationSection section = yaml.getConfigurationSection(namespace);
            if (section != null) {
                for (String key : section.getKeys(false)) {
                    rows.put(key, row(section.getConfigurationSection(key)));
                }
            }
            return rows;
        }

        @Override
        public synchronized Map<String, String> read(String namespace, String key) {
            ConfigurationSection namespaceSection = yaml.getConfigurationSection(namespace);
            return row(namespaceSection == null ? null : namespaceSection.getConfigurationSection(key));
        }

        /**
         * Each value becomes text through String.valueOf, so a number 2 in the file reads back as
         * "2".
         */
        private static Map<String, String> row(ConfigurationSection section) {
            Map<String, String> row = new LinkedHashMap<>();
            if (section != null) {
                for (String field : section.getKeys(false)) {
                    row.put(field, String.valueOf(section.get(field)));
                }
            }
            return row;
        }

        @Override
        public synchronized void write(String namespace, String key, Map<String, String> row) {
            ConfigurationSection namespaceSection = yaml.getConfigurationSection(namespace);
            if (namespaceSection == null) {
                namespaceSection = yaml.createSection(namespace);
            }
            // createSection puts a new section in place of whatever the key held, so fields left
            // out of row are dropped, not kept from the old row.
            namespaceSection.createSection(key, row);
            dirty = true;
        }

        @Override
        public synchronized void flush() {
            if (!dirty) {
                return;
            }
            try {
                yaml.save(file);
                dirty = false;
            } catch (IOException e) {
                plugin.getLogger().severe("Could not write " + file.getName() + ": " + e);
            }
        }

        @Override
        public synchronized void close() {
            // Runs under the same lock; the nested flush re-enters it because Java monitors are
            // reentrant.
            flush();
        }
    }
}
