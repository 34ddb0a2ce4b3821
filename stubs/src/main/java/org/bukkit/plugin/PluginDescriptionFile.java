// Stand-in for Bukkit's PluginDescriptionFile: what plugin.yml says.
package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class PluginDescriptionFile {
    private final ConfigurationSection yaml;

    public PluginDescriptionFile(InputStream in) throws IOException, InvalidConfigurationException {
        YamlConfiguration config = new YamlConfiguration();
        config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        this.yaml = config;
    }

    /** Stand-in: the description of a plugin the stand-in server brings itself. */
    public PluginDescriptionFile(String name, String version) {
        this.yaml = new MemoryConfiguration();
        yaml.set("name", name);
        yaml.set("version", version);
    }

    public String getName() {
        return yaml.getString("name");
    }

    public String getVersion() {
        return yaml.getString("version", "");
    }

    public String getMain() {
        return yaml.getString("main");
    }

    public ConfigurationSection getCommands() {
        return section("commands");
    }

    public ConfigurationSection getPermissions() {
        return section("permissions");
    }

    private ConfigurationSection section(String key) {
        ConfigurationSection section = yaml.getConfigurationSection(key);
        return section == null ? new MemoryConfiguration() : section;
    }
}
