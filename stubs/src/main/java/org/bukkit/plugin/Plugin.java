// Stand-in for Bukkit's Plugin.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    InputStream getResource(String name);

    void saveResource(String name, boolean replace);

    Logger getLogger();

    Server getServer();

    boolean isEnabled();

    /**
     * Bukkit's Plugin has no public setEnabled.
     */
    void setEnabled(boolean enabled);
}
