/*
 * Registers a PlaceholderAPI expansion under the identifier skchatgames and passes each request,
 * with its player and id, to plugin.placeholder. persist() returning true keeps it registered when
 * PlaceholderAPI reloads.
 */
package net.beltaza.chatgames;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI-Erweiterung für `%skchatgames_*%`.
 */
final class ChatGamesPlaceholders extends PlaceholderExpansion {
	private final ChatGamesPlugin plugin;

	private ChatGamesPlaceholders(ChatGamesPlugin plugin) {
		this.plugin = plugin;
	}

	/** Registriert die Erweiterung bei PlaceholderAPI. */
	static boolean register(ChatGamesPlugin plugin) {
		// The constructor is private, so this is the only way to create the expansion; it returns
		// PlaceholderAPI's registration result.
		return new ChatGamesPlaceholders(plugin).register();
	}

	@Override
	public String getIdentifier() {
		return "skchatgames";
	}

	@Override
	public String getAuthor() {
		return "Northwind Team";
	}

	@Override
	public String getVersion() {
		return plugin.getDescription().getVersion();
	}

	@Override
	public boolean persist() {
		return true;
	}

	@Override
	public String onRequest(OfflinePlayer player, String id) {
		return plugin.placeholder(player, id);
	}
}
