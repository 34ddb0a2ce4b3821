/*
 * Loads settings.yml with ConfigFile and creates the EconomyHook when the plugin is enabled, then
 * calls the subclass's start(); if start throws, it logs where the settings file is, prints the
 * stack trace and disables the plugin. The message helpers all read the currently loaded config:
 * lines() takes a single string or a list under messages., fills in placeholders with Text.apply,
 * and render() adds the prefix to each non-empty line before message() sends it. Config must
 * therefore be loaded before any of these are used.
 */
package net.beltaza.chatgames;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.beltaza.chatgames.lib.SKModule;
import net.beltaza.chatgames.lib.config.ConfigFile;
import net.beltaza.chatgames.lib.economy.EconomyHook;
import net.beltaza.chatgames.lib.platform.Startup;
import net.beltaza.chatgames.lib.text.Text;

import org.bukkit.command.CommandSender;

/**
 * Gemeinsame Grundlage: Dateien laden, Nachrichten uebersetzen und Geld anbinden.
 */
public abstract class ChatGamesBase extends SKModule {
	/** Geladene `settings.yml`. */
	private volatile ConfigFile config;
	/**
	 * Set in onEnable before start() runs, so it is null only before enabling.
	 */
	private EconomyHook economy;

	/** Wird nach dem Laden von Config und Economy aufgerufen. */
	protected abstract void start() throws Exception;

	/** Optionaler Abschluss beim Deaktivieren. */
	protected void stop() {}

	@Override
	public final void onEnable() {
		// Config and economy are both created before start(), so the subclass can already use
		// config() and economy() inside start().
		config = new ConfigFile(this, "settings.yml").load(true);
		economy = new EconomyHook(this);
		try {
			start();
			// Runs only when start() returned without throwing.
			Startup.melde(this);
		} catch (Exception exception) {
			// config is already assigned at this point, because it is loaded outside the try
			// block.
			getLogger().severe("Startup failed - check plugins/" + getName() + "/" + config.realPath());
			exception.printStackTrace();
			disableSelf();
		}
	}

	@Override
	public final void onDisable() {
		// The default stop() does nothing; subclasses override it for their own cleanup.
		stop();
	}

	protected ConfigFile config() {
		return config;
	}

	protected EconomyHook economy() {
		return economy;
	}

	/** Liest `settings.yml` neu ein. */
	protected void reloadConfigFile() {
		// Replaces the whole ConfigFile object instead of changing the old one; the field is
		// volatile, so other threads see the new reference.
		config = new ConfigFile(this, "settings.yml").load(true);
	}

	protected String prefix() {
		// A missing key yields the default ""; the null check also turns a stored null value into
		// "".
		String value = config.yaml().getString("prefix", "");
		return value == null ? "" : value;
	}

	/** Liest eine Nachricht oder Liste unter `messages.` und setzt Platzhalter ein. */
	List<String> lines(String key, Map<String, String> placeholders) {
		String path = "messages." + key;
		List<String> out = new ArrayList<>();
		// A list gives one line per entry, with null entries kept as empty lines; a single string
		// gives one line, or none if it is missing or empty.
		if (config.yaml().isList(path)) {
			for (String line : config.yaml().getStringList(path)) {
				out.add(Text.apply(line == null ? "" : line, placeholders));
			}
		} else {
			String line = config.yaml().getString(path, "");
			if (line != null && !line.isEmpty()) {
				out.add(Text.apply(line, placeholders));
			}
		}
		return out;
	}

	/** Rendert Nachrichten mit Prefix; leere Zeilen bleiben leer. */
	List<String> render(String key, Map<String, String> placeholders) {
		List<String> out = new ArrayList<>();
		String prefix = prefix();
		for (String line : lines(key, placeholders)) {
			// Blank lines get no prefix and stay "", so lists can hold spacer lines. Example:
			// prefix "[CG] " with lines "Hi" and "" gives Text.chat("[CG] Hi") and "".
			out.add(line.isEmpty() ? "" : Text.chat(prefix + line));
		}
		return out;
	}

	public void message(CommandSender sender, String key, Map<String, String> placeholders) {
		// A null sender is ignored without sending anything.
		if (sender == null) {
			return;
		}
		for (String line : render(key, placeholders)) {
			sender.sendMessage(line);
		}
	}

	public void message(CommandSender sender, String key) {
		message(sender, key, Map.of());
	}

	/** Liest einen Text unter `messages.` mit Fallback. */
	String text(String key, String fallback) {
		// Returns the raw config text with no prefix, colour handling or placeholders.
		String value = config.yaml().getString("messages." + key, fallback);
		return value == null ? fallback : value;
	}
}
