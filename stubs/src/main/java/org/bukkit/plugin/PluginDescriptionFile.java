// Stand-in for Bukkit's PluginDescriptionFile: what plugin.yml says. Read as plain YAML maps,
// since permission names hold dots.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class PluginDescriptionFile {
    private final Map<?, ?> yaml;

    public PluginDescriptionFile(InputStream in) {
        Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        this.yaml = data instanceof Map<?, ?> map ? map : Map.of();
    }

    /** Stand-in: the description of a plugin the stand-in server brings itself. */
    public PluginDescriptionFile(String name, String version) {
        this.yaml = Map.of("name", name, "version", version);
    }

    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    /** Each command by name, with its settings (aliases, ...). */
    public Map<String, Map<?, ?>> getCommands() {
        return section("commands");
    }

    /** Each permission by name, with its settings (default, ...). */
    public Map<String, Map<?, ?>> getPermissions() {
        return section("permissions");
    }

    private Map<String, Map<?, ?>> section(String key) {
        Map<String, Map<?, ?>> out = new LinkedHashMap<>();
        if (yaml.get(key) instanceof Map<?, ?> entries) {
            entries.forEach((name, value) -> out.put(String.valueOf(name), value instanceof Map<?, ?> m ? m : Map.of()));
        }
        return out;
    }
}
