// Stand-in for Bukkit's MemoryConfiguration: a root section held in memory.
package org.bukkit.configuration;

public class MemoryConfiguration extends ConfigurationSection {
    public MemoryConfiguration() {
        super("");
    }
}
