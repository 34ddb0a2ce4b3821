package net.beltaza.chatgames.lib.sound;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The sounds of a {@code sounds:} section, by key.
 */
public final class Sounds {

    private final Map<String, String> names = new HashMap<>();

    /** @param section the {@code sounds:} section; {@code null} plays nothing */
    public Sounds(ConfigurationSection section) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            String name = section.getString(key, "");
            if (name != null && !name.isBlank()) {
                names.put(key, name.trim());
            }
        }
    }

    /** Plays the sound named under {@code key}; a missing or empty key plays nothing. */
    public void play(Player player, String key) {
        String name = names.get(key);
        if (name != null) {
            player.playSound(player.getLocation(), name, 1, 1);
        }
    }
}
