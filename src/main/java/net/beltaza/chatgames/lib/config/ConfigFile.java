package net.beltaza.chatgames.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Eine Plugin-Config inkl. Sprachordner und Nachtragen fehlender Optionen
 * aus dem Paket.
 *
 * <p>Die Sprache steht unter {@code language} in der {@code config.yml} im
 * Plugin-Ordner; Sprach-Configs liegen unter {@code lang/<LANG>/}. Configs
 * ohne Sprache entstehen ueber {@link #shared(Plugin, String)}.</p>
 */
public class ConfigFile {

    public static final String DEFAULT_LANGUAGE = "EN";

    /**
     * Datei im Plugin-Ordner (<em>nicht</em> unter {@code lang/}), in der die
     * Sprache steht.
     */
    private static final String TOGGLE = "config.yml";

    /**
     * Sprache je Plugin, EINMAL gelesen.
     */
    private static final Map<String, String> LANGUAGES = new ConcurrentHashMap<>();

    /**
     * Welche fehlenden Uebersetzungen schon gemeldet sind. Einmal pro Plugin
     * und Sprache, nicht einmal pro Datei.
     */
    private static final Set<String> gewarnt = ConcurrentHashMap.newKeySet();

    /**
     * Alte Dateien, fuer die schon gewarnt wurde, dass sie nicht mehr gelesen
     * werden - einmal pro Plugin und Datei.
     */
    private static final Set<String> SCHON_GEMELDET = ConcurrentHashMap.newKeySet();

    private final Plugin  plugin;
    private final String  path;
    private final String  realPath;
    private final File    file;
    /** Gesetzt, wenn die Datei nicht gelesen werden konnte - dann wird nicht gespeichert. */
    private       boolean kaputt;

    private YamlConfiguration config;

    /**
     * Eine Config unter {@code lang/<Sprache>/}.
     */
    public ConfigFile(Plugin plugin, String path) {
        this(plugin, path, true);
    }

    private ConfigFile(Plugin plugin, String path, boolean localized) {
        this.plugin   = plugin;
        this.path     = path;
        // The language is read at construction time, which may create config.yml. For example,
        // path "menus/top.yml" under language DE gives "lang/DE/menus/top.yml".
        this.realPath = localized ? "lang/" + language(plugin) + "/" + path : path;
        this.file     = new File(plugin.getDataFolder(), realPath);
    }

    /**
     * Eine Config ohne Sprachordner, direkt im Plugin-Ordner.
     */
    public static ConfigFile shared(Plugin plugin, String path) {
        return new ConfigFile(plugin, path, false);
    }

    /**
     * Der Sprachcode des Plugins, einmal gelesen und fuer die Laufzeit gemerkt.
     */
    public static String language(Plugin plugin) {
        // Cached per plugin name and never cleared here, so a change to language takes effect only
        // after a restart.
        return LANGUAGES.computeIfAbsent(plugin.getName(), name -> liesSprache(plugin));
    }

    private static String liesSprache(Plugin plugin) {
        // Fehlt die config.yml, wird sie angelegt; eine Sprache aus einer
        // alten settings.yml wird dabei uebernommen.
        File file = new File(plugin.getDataFolder(), TOGGLE);

        // The old language is carried over only when config.yml is created. An existing config.yml
        // is never edited.
        if (!file.exists()) {
            plugin.getDataFolder().mkdirs();

            // Read before config.yml is written, because settings.yml is the only place the old
            // value lives.
            String alte = alteSprache(plugin);

            if (imJar(plugin, TOGGLE)) {
                plugin.saveResource(TOGGLE, false);
                // This relies on the written file holding the exact text "language: EN".
                if (alte != null) setzeSprache(plugin, file, alte);
            } else {
                // Keine config.yml im Jar: den Standardschalter selbst schreiben.
                schreibeStandardToggle(plugin, file);
                if (alte != null) setzeSprache(plugin, file, alte);
            }
        }

        // A missing or blank value falls back to EN. Values are upper-cased, so "de" selects the
        // folder lang/DE.
        String lang = YamlConfiguration.loadConfiguration(file).getString("language",
                DEFAULT_LANGUAGE);
        return lang == null || lang.isBlank()
                ? DEFAULT_LANGUAGE : lang.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Die Sprache aus einer alten {@code settings.yml} - oder {@code null}.
     * EN zaehlt nicht, denn das ist ohnehin der Vorgabewert.
     */
    private static String alteSprache(Plugin plugin) {
        File settings = new File(plugin.getDataFolder(), "settings.yml");
        if (!settings.isFile()) return null;

        // An EN value is dropped, since EN needs no carrying over.
        String lang = YamlConfiguration.loadConfiguration(settings).getString("language");
        if (lang == null || lang.isBlank()) return null;

        lang = lang.trim().toUpperCase(Locale.ROOT);
        return lang.equals(DEFAULT_LANGUAGE) ? null : lang;
    }

    /**
     * {@code language: } in der frisch angelegten {@code config.yml} auf den
     * uebernommenen Wert stellen - ohne den Rest der Datei anzuruehren.
     */
    private static void setzeSprache(Plugin plugin, File file, String sprache) {
        try {
            String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            Files.writeString(file.toPath(),
                    text.replace("language: " + DEFAULT_LANGUAGE, "language: " + sprache),
                    StandardCharsets.UTF_8);
            plugin.getLogger().info("Carried your old language setting (" + sprache
                    + ") over into config.yml.");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not carry the old language setting over: " + e
                    + " - set language: " + sprache + " in config.yml yourself.");
        }
    }

    /**
     * Schreibt die Standard-{@code config.yml}, wenn das Jar keine mitbringt.
     */
    private static void schreibeStandardToggle(Plugin plugin, File file) {
        // Keep the line "language: EN" exactly as written. setzeSprache finds it by plain text.
        String inhalt = """
                # =====================================================================
                #  Language / Sprache
                # =====================================================================
                #  EN  everything this plugin writes, and every comment in its config
                #      files, is English.  ->  lang/EN/
                #  DE  alles, was dieses Plugin schreibt, und jeder Kommentar in seinen
                #      Konfigurationsdateien ist deutsch.  ->  lang/DE/
                #
                #  Change this BEFORE you configure anything. Switching later creates
                #  the other folder from scratch - your settings do not move across.
                #
                #  Stelle das um, BEVOR du etwas einrichtest. Ein spaeterer Wechsel legt
                #  den anderen Ordner neu an - deine Einstellungen wandern nicht mit.
                # =====================================================================
                language: EN

                # =====================================================================
                #  Menus / Menues
                # =====================================================================
                menus:
                  #  Hand every menu name, lore line and title to PlaceholderAPI once
                  #  our own %placeholders% are filled in. That is what makes another
                  #  plugin's values - %nexo_ruby%, %vault_eco_balance%,
                  #  %luckperms_prefix% - work in any menu file of this plugin.
                  #  Needs PlaceholderAPI installed; without it this does nothing.
                  #  Costs nothing on lines that hold no percent sign.
                  #
                  #  Uebergibt jeden Menuenamen, jede Lorezeile und jeden Titel an
                  #  PlaceholderAPI, nachdem unsere eigenen %Platzhalter% eingesetzt
                  #  sind. Damit funktionieren fremde Werte in jeder Menuedatei
                  #  dieses Plugins. Ohne PlaceholderAPI passiert nichts.
                  placeholderapi: true
                """;
        try {
            Files.writeString(file.toPath(), inhalt, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Ohne Schalter bleiben wir auf EN - das ist kein Absturz, nur ein Hinweis.
            plugin.getLogger().warning("config.yml liess sich nicht anlegen: " + e
                    + " - ich bleibe auf EN.");
        }
    }

    /**
     * Abschnitte, die dem Nutzer gehoeren; erst im
     * {@link #load(boolean, String...)} erfahren wir, welche.
     */
    private String[] eigeneAbschnitte = new String[0];

    /**
     * Laedt die Config; Schluessel unter den genannten Abschnitten werden
     * nicht aus dem Paket ergaenzt, solange der Abschnitt Werte traegt.
     */
    public ConfigFile load(boolean mirrorDefaults, String... userSections) {
        // The sections are stored on the instance and still apply to later plain load(boolean)
        // calls.
        this.eigeneAbschnitte = userSections == null ? new String[0] : userSections;
        return load(mirrorDefaults);
    }

    /**
     * Ob {@code key} einer der Abschnitte ist oder darunter liegt.
     */
    private static boolean gehoertDemKaeufer(String key, Set<String> eigene) {
        for (String own : eigene) {
            // The "." keeps "shop" from covering "shopkeeper" while still covering "shop.items.a".
            if (key.equals(own) || key.startsWith(own + ".")) return true;
        }
        return false;
    }

    /**
     * Dateien, die schon einmal abgeglichen wurden - je Plugin und Datei wird
     * nur beim ersten Mal gemeldet und gespeichert.
     */
    private static final Set<String> SCHON_GESCHRIEBEN = ConcurrentHashMap.newKeySet();

    /**
     * Ob der Schluessel existiert und - falls er ein Abschnitt ist - nicht
     * leer ist.
     */
    private boolean istBelegt(String key) {
        if (!config.contains(key)) return false;
        ConfigurationSection section = config.getConfigurationSection(key);
        // A key holding an empty section counts as unset, so an emptied own section is filled
        // again.
        return section == null || !section.getKeys(false).isEmpty();
    }

    /**
     * Die eigenen Abschnitte, die gerade Werte tragen. Geleerte Abschnitte
     * werden wieder aus dem Paket ergaenzt.
     */
    private Set<String> vorhandeneEigeneAbschnitte() {
        Set<String> vorhanden = new HashSet<>();
        for (String section : eigeneAbschnitte) {
            if (istBelegt(section)) vorhanden.add(section);
        }
        return vorhanden;
    }

    /**
     * Laedt die Config, legt sie aus dem Paket an, wenn sie fehlt, und
     * ergaenzt auf Wunsch fehlende Keys aus dem Paket. Der bestehende Inhalt
     * bleibt.
     */
    public ConfigFile load(boolean mirrorDefaults) {
        // Must run first. A moved file can make the exists check below true, so the package does
        // not overwrite it.
        holeAlteDatei();
        // Each load judges the file anew, so a file fixed since the last load is mirrored and saved.
        kaputt = false;

        if (!file.exists()) {
            file.getParentFile().mkdirs();
            String source = quelle();
            if (source != null) {
                schreibe(source);
            }
        }

        // A fresh object on every load, so keys deleted from disk disappear on reload.
        config = new YamlConfiguration();
        try {
            // With no file and no packaged source, the config stays empty rather than failing.
            if (file.isFile()) {
                config.load(file);
            }
        } catch (InvalidConfigurationException e) {
            // Die kaputte Datei bleibt unangetastet; im Speicher gelten die
            // Defaults aus dem Paket.
            kaputt = true;
            plugin.getLogger().severe(realPath + " has a YAML error and was NOT loaded:");
            plugin.getLogger().severe("  " + e.getMessage());
            plugin.getLogger().severe("Your file is left untouched - the defaults are NOT written over it. Fix the error and reload.");
            String source = quelle();
            if (source != null) {
                try (InputStream in = plugin.getResource(source)) {
                    if (in != null) {
                        // The packaged defaults are loaded into memory only. kaputt blocks both
                        // mirroring and save.
                        config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                } catch (IOException | InvalidConfigurationException ignored) {}
            }
        } catch (IOException e) {
            kaputt = true;
            plugin.getLogger().severe("Could not read " + realPath + ": " + e);
        }

        if (mirrorDefaults && !kaputt) {
            ergaenze();
        }
        return this;
    }

    /**
     * Woher die Config bestückt wird: erst die gewählte Sprache, sonst EN,
     * zuletzt der Pfad ohne Sprachordner.
     */
    private String quelle() {
        // Lookup order is realPath, then lang/EN/path, then the bare path. With DE and
        // "messages.yml" that is lang/DE/messages.yml, lang/EN/messages.yml, messages.yml.
        if (imJar(plugin, realPath)) {
            return realPath;
        }
        String enPath = "lang/" + DEFAULT_LANGUAGE + "/" + path;
        if (!realPath.equals(enPath) && imJar(plugin, enPath)) {
            // Einmal pro Plugin UND Sprache, nicht einmal je Datei.
            String warnKey = plugin.getName() + "/" + language(plugin);
            if (gewarnt.add(warnKey)) {
                plugin.getLogger().warning("No " + language(plugin)
                        + " translation shipped with this plugin - using English. "
                        + "Set language: EN in config.yml to silence this.");
            }
            return enPath;
        }
        return imJar(plugin, path) ? path : null;
    }

    /** Ob das Jar {@code source} mitbringt; der Stream der Pruefung wird gleich geschlossen. */
    private static boolean imJar(Plugin plugin, String source) {
        try (InputStream in = plugin.getResource(source)) {
            return in != null;
        } catch (IOException e) {
            return false;
        }
    }

    private void schreibe(String source) {
        if (source.equals(realPath)) {
            // Same path in the jar and on disk, so saveResource fits. Any other source is copied
            // to this file's place.
            plugin.saveResource(realPath, false);
            return;
        }
        try (InputStream in = plugin.getResource(source)) {
            if (in != null) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            plugin.getLogger().warning(realPath + " liess sich nicht anlegen: " + e);
        }
    }

    /**
     * Ergaenzt fehlende Optionen - erst aus der Quelle, dann aus EN, damit
     * die Uebersetzung Vorrang vor den englischen Zeilen hat.
     */
    private void ergaenze() {
        // The translation goes first. The contains check then lets English fill only what it
        // lacks.
        boolean added = ergaenzeAus(quelle());
        String enPath = "lang/" + DEFAULT_LANGUAGE + "/" + path;
        if (!enPath.equals(quelle())) {
            added |= ergaenzeAus(enPath);
        }
        // Nur beim ersten Abgleich je Plugin und Datei melden und speichern.
        boolean neu = SCHON_GESCHRIEBEN.add(plugin.getName() + "/" + realPath);
        if (added && neu) {
            plugin.getLogger().info("Added new options to " + realPath + " (your values were kept).");
            save();
        }
    }

    private boolean ergaenzeAus(String source) {
        if (source == null) {
            return false;
        }
        InputStream in = plugin.getResource(source);
        if (in == null) {
            return false;
        }

        YamlConfiguration lang = YamlConfiguration.loadConfiguration(
                new InputStreamReader(in, StandardCharsets.UTF_8));
        // Belegte eigene Abschnitte werden nicht ergaenzt.
        Set<String> belegt = vorhandeneEigeneAbschnitte();
        boolean added = false;
        // A deep key walk. Sections are skipped, so a missing section is filled leaf by leaf along
        // with its comments.
        for (String key : lang.getKeys(true)) {
            if (lang.isConfigurationSection(key)) {
                continue;
            }
            // Keys under an own section that holds values are left to the user, even when the
            // package has more.
            if (!config.contains(key) && !gehoertDemKaeufer(key, belegt)) {
                config.set(key, lang.get(key));
                // Den Kommentar mitnehmen, damit die Erklaerung nicht fehlt.
                config.setComments(key, lang.getComments(key));
                added = true;
            }
        }
        return added;
    }

    /**
     * Verschiebt eine alte Datei aus dem Plugin-Ordner nach {@code lang/EN/}.
     * Liegt dort schon eine, wird einmal gewarnt, dass die alte nicht mehr
     * gelesen wird.
     */
    private void holeAlteDatei() {
        // Only language-folder configs have an old location to move from.
        if (realPath.equals(path)) {
            return;
        }

        File altDatei = new File(plugin.getDataFolder(), path);
        if (!altDatei.isFile()) {
            return;
        }

        File zielDatei = new File(plugin.getDataFolder(), "lang/" + DEFAULT_LANGUAGE + "/" + path);
        // When lang/EN already holds the file, the old one stays where it is and is no longer
        // read.
        if (zielDatei.exists()) {
            // Nicht still schlucken: Aenderungen an der alten Datei wirken nicht mehr.
            if (SCHON_GEMELDET.add(plugin.getName() + "/" + path)) {
                plugin.getLogger().warning(path + " in the plugin folder is NOT read any more. "
                        + "Edit " + realPath + " instead - your changes there are ignored.");
            }
            return;
        }

        try {
            zielDatei.getParentFile().mkdirs();
            // A filesystem that cannot move atomically throws an IOException. The old file then
            // stays, and defaults come from the package.
            Files.move(altDatei.toPath(), zielDatei.toPath(), StandardCopyOption.ATOMIC_MOVE);
            plugin.getLogger().info("Moved " + path + " to lang/" + DEFAULT_LANGUAGE + "/" + path
                    + " - that is where anything with text in it lives now.");

            // Laeuft eine andere Sprache, wird realPath frisch aus dem Paket angelegt.
            if (!DEFAULT_LANGUAGE.equals(language(plugin))) {
                plugin.getLogger().warning("You run language: " + language(plugin)
                        + ", so " + realPath + " was created fresh from the plugin. "
                        + "Anything you had changed is kept in lang/" + DEFAULT_LANGUAGE + "/" + path
                        + " - copy it across if you need it.");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not move " + path + ": " + e
                    + " - starting from the packaged defaults.");
        }
    }

    public YamlConfiguration yaml() {
        // Only load() sets config.
        if (config == null) {
            throw new IllegalStateException("load() zuerst aufrufen: " + realPath);
        }
        return config;
    }

    public void save() {
        // A file that failed to parse is never overwritten, not even by a mirror from the package.
        if (kaputt) {
            // Eine kaputte Datei nicht ueberschreiben, sonst waere die Version des Nutzers weg.
            plugin.getLogger().warning("Not writing " + realPath + " - it has a YAML error and your version would be lost.");
            return;
        }
        try {
            file.getParentFile().mkdirs();
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Konnte " + realPath + " nicht schreiben: " + e);
        }
    }

    public File file()      { return file; }
    public String path()    { return path; }
    public String realPath(){ return realPath; }
}
