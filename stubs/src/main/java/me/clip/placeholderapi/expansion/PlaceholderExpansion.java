// Stand-in for PlaceholderAPI's PlaceholderExpansion.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        // Returns null outright, whereas PlaceholderAPI's default hands off to
        // onPlaceholderRequest, which this stub lacks.
        return null;
    }

    /** False when PlaceholderAPI is not installed and enabled. */
    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }
}
