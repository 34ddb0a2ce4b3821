package net.beltaza.chatgames;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandIn;

/**
 * The plugin in the stand-in server, enabled by its loader from target/classes, with the
 * plugin's clock set to the server's ticks. Output lines are kept with their colour codes
 * stripped.
 */
final class Host implements AutoCloseable {
    private static final Pattern ANSWER = Pattern.compile("started - answer: (.*)$");

    final Path plugins;
    final Path folder;
    final StandIn standIn;
    final JavaPlugin plugin;
    private final List<String> out = Collections.synchronizedList(new ArrayList<>());

    Host(Path plugins) throws Exception {
        this(plugins, Map.of(), true, true);
    }

    /** Edits the settings file first, as a server owner would, then starts. */
    Host(Path plugins, Map<String, Object> settings, boolean vault, boolean papi) throws Exception {
        this.plugins = plugins;
        this.folder = plugins.resolve("SKChatGames");
        if (!settings.isEmpty()) {
            File file = folder.resolve("lang/EN/settings.yml").toFile();
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(
                    file.isFile() ? file : new File("target/classes/lang/EN/settings.yml"));
            settings.forEach(yaml::set);
            yaml.save(file);
        }
        standIn = new StandIn(line -> out.add(line.replaceAll("§.", "")), plugins.toFile(), vault, papi, false);
        plugin = standIn.load(new File("target/classes"));
        Field clock = plugin.getClass().getDeclaredField("clock");
        clock.setAccessible(true);
        clock.set(plugin, (LongSupplier) standIn::millis);
    }

    /** Feeds input lines and returns what the server printed meanwhile. */
    String run(String... lines) {
        out.clear();
        for (String line : lines) standIn.handle(line);
        return text();
    }

    /** All output since the last run, one line each. */
    String text() {
        synchronized (out) {
            return String.join("\n", out);
        }
    }

    /** The answer of the round that started last, from the console log. */
    String answer() {
        String found = null;
        synchronized (out) {
            for (String line : out) {
                Matcher matcher = ANSWER.matcher(line);
                if (matcher.find()) found = matcher.group(1);
            }
        }
        return found;
    }

    String file(String name) throws Exception {
        return Files.readString(folder.resolve(name));
    }

    @Override
    public void close() {
        standIn.stop();
    }
}
