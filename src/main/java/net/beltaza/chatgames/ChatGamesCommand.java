/*
 * Handles /cg by switching on the first argument, case-insensitively, and answers every case with
 * true. Player subcommands show the current round, the paged leaderboard and stats, or switch game
 * display on and off. Admin subcommands first pass through admin(), which sends the refusal
 * itself, and then start, stop or reload rounds, show status or reset stats. Stat resets run later
 * as a task on Scheduler.global and report back from inside that task. All replies go through
 * plugin.message with placeholder maps, and refusals also play the deny sound for players. Tab
 * completion offers the subcommands and their arguments and filters them by what has been typed.
 */
package net.beltaza.chatgames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.beltaza.chatgames.lib.platform.Players;
import net.beltaza.chatgames.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * `/cg` für Spieler und Admins.
 *
 * <p>Spieler sehen die Bestenliste, ihre Statistiken und können ihre Spielanzeige umschalten.
 * Administratoren steuern Runden, laden die Konfiguration neu und setzen Statistiken zurück.
 */
final class ChatGamesCommand implements CommandExecutor, TabCompleter {
	/**
	 * Only used for tab completion; the aliases leaderboard, lb, skip and help are accepted but
	 * never suggested.
	 */
	private static final List<String> PLAYER_SUBS = List.of("top", "stats", "toggle");
	private static final List<String> ADMIN_SUBS = List.of("start", "stop", "status", "reset", "reload");

	private final ChatGamesPlugin plugin;

	ChatGamesCommand(ChatGamesPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Without arguments the sender sees the running round or the countdown to the next one.
		if (args.length == 0) {
			current(sender);
			return true;
		}
		// Locale.ROOT keeps lowercasing the same whatever the server's default locale is.
		switch (args[0].toLowerCase(Locale.ROOT)) {
			case "top", "leaderboard", "lb" -> top(sender, args);
			case "stats" -> stats(sender, args);
			case "toggle" -> toggle(sender, args);
			case "help" -> help(sender);
			// admin() sends the no-permission reply itself, so a false result needs no further
			// handling here.
			case "start" -> { if (admin(sender)) start(sender, args); }
			case "stop", "skip" -> {
				if (admin(sender)) {
					// stopRound() returning false means no round was running.
					if (plugin.stopRound()) {
						plugin.message(sender, "stopped");
					} else {
						deny(sender, "not-running");
					}
				}
			}
			case "status" -> { if (admin(sender)) status(sender); }
			case "reset" -> { if (admin(sender)) reset(sender, args); }
			case "reload" -> {
				if (admin(sender)) {
					// The string returned by reload() fills the content placeholder.
					plugin.message(sender, "reloaded", Map.of("content", plugin.reload()));
				}
			}
			// Any unknown subcommand shows the help text.
			default -> help(sender);
		}
		// Always true, so Bukkit never prints the command's own usage text.
		return true;
	}

	private boolean admin(CommandSender sender) {
		if (sender.hasPermission(ChatGamesPlugin.PERM_ADMIN)) {
			return true;
		}
		deny(sender, "no-permission");
		return false;
	}

	private void deny(CommandSender sender, String key) {
		deny(sender, key, Map.of());
	}

	private void deny(CommandSender sender, String key, Map<String, String> placeholders) {
		plugin.message(sender, key, placeholders);
		// Only players get the deny sound; other senders only get the message.
		if (sender instanceof Player player) {
			plugin.sound(player, "deny");
		}
	}

	// ---- Anzeige -----------------------------------------------------------

	private void help(CommandSender sender) {
		plugin.message(sender, "usage");
		// Admins see the admin usage lines after the normal ones.
		if (sender.hasPermission(ChatGamesPlugin.PERM_ADMIN)) {
			plugin.message(sender, "usage-admin");
		}
	}

	/** `/cg` ohne Argument: laufende Runde oder Pause mit Countdown. */
	private void current(CommandSender sender) {
		Round round = plugin.current();
		long now = plugin.now();
		if (round == null) {
			// Rounds up to whole seconds and clamps an overdue time to 0. Example: 1500 ms left
			// gives (1500 + 999) / 1000 = 2; -300 ms gives 0.
			long sec = Math.max(0, (plugin.nextAt() - now + 999) / 1000);
			Map<String, String> values = new HashMap<>();
			values.put("next", TimeText.format(sec, plugin.text("time-units", "h m s")));
			// Which message is used depends on whether the schedule is enabled.
			plugin.message(sender, plugin.settings().scheduleEnabled ? "no-round" : "no-round-no-schedule", values);
			help(sender);
			return;
		}
		plugin.message(sender, "current", plugin.values(round));
	}

	// ---- Admin -------------------------------------------------------------

	/** Startet sofort. Ohne Spielname wird zufaellig aus den spielbaren Spielen gewaehlt. */
	private void start(CommandSender sender, String[] args) {
		Settings settings = plugin.settings();
		Settings.Game game;
		if (args.length >= 2) {
			// parse returns null for an unknown name, and the reply lists every type key.
			GameType type = GameType.parse(args[1]);
			if (type == null) {
				deny(sender, "unknown-type", Map.of("types", typeList()));
				return;
			}
			// A named type is looked up directly, without checking playable().
			game = settings.game(type);
		} else {
			List<Settings.Game> pool = settings.playable();
			if (pool.isEmpty()) {
				deny(sender, "nothing-enabled");
				return;
			}
			// Every playable game has the same chance here; the weights are not used.
			game = pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
		}
		// Any other result sends no reply.
		switch (plugin.startRound(game)) {
			case STARTED -> plugin.message(sender, "started", Map.of("game", game.name()));
			case BUSY -> deny(sender, "already-running");
			case NO_CONTENT -> deny(sender, "no-content", Map.of("game", game.name(), "type", game.type().key));
			default -> { }
		}
	}

	/** Admin-Uebersicht fuer Runde, Onlinezahl, Schedule und Contentumfang. */
	private void status(CommandSender sender) {
		Settings settings = plugin.settings();
		Round round = plugin.current();
		long now = plugin.now();
		Map<String, String> values = new HashMap<>();
		values.put("online", String.valueOf(Bukkit.getOnlinePlayers().size()));
		values.put("min", String.valueOf(settings.minPlayers));
		values.put("interval", String.valueOf(settings.intervalSeconds));
		values.put("content", plugin.content().describe());
		// Same rounding up to whole seconds as in current().
		long sec = Math.max(0, (plugin.nextAt() - now + 999) / 1000);
		values.put("next", TimeText.format(sec, plugin.text("time-units", "h m s")));
		List<String> games = new ArrayList<>();
		for (Settings.Game game : settings.playable()) {
			// Each entry reads as "key (weight)", for example "quiz (3)".
			games.add(game.type().key + " (" + game.weight() + ")");
		}
		// "-" stands in for an empty game list in the message.
		values.put("games", games.isEmpty() ? "-" : String.join(", ", games));
		if (round != null) {
			// Round values are added last, so they override any config values with the same key.
			values.putAll(plugin.values(round));
			plugin.message(sender, "status-running", values);
		} else {
			plugin.message(sender, settings.scheduleEnabled ? "status-idle" : "status-no-schedule", values);
		}
		// The config summary follows in every case, running or idle.
		plugin.message(sender, "status-config", values);
	}

	// ---- Spieler-Seite -----------------------------------------------------

	/** Seitenweise Bestenliste; für Spieler wird ihr Rang zusätzlich angezeigt. */
	private void top(CommandSender sender, String[] args) {
		Settings settings = plugin.settings();
		List<StatsStore.Place> all = plugin.store().top();
		if (all.isEmpty()) {
			plugin.message(sender, "top-empty");
			return;
		}
		// Ceiling division: 23 entries with page size 10 give (23 + 9) / 10 = 3 pages. The list is
		// not empty here, so there is at least one page.
		int pages = (all.size() + settings.topPageSize - 1) / settings.topPageSize;
		int page = 1;
		if (args.length >= 2) {
			try {
				// A non-number keeps page 1.
				page = Integer.parseInt(args[1]);
			} catch (NumberFormatException ignored) {
			}
		}
		// Clamps to 1..pages: page 0 becomes 1, and page 7 with 3 pages becomes 3.
		page = Math.max(1, Math.min(pages, page));

		plugin.message(sender, "top-header", Map.of("page", String.valueOf(page), "pages", String.valueOf(pages)));
		// Zero-based start index: page 2 with size 10 shows entries 10 to 19, fewer if the list
		// ends sooner.
		int first = (page - 1) * settings.topPageSize;
		for (int index = first; index < Math.min(all.size(), first + settings.topPageSize); index++) {
			StatsStore.Place entry = all.get(index);
			// The shown place is the index plus 1.
			plugin.message(sender, "top-entry", Map.of(
					"place", String.valueOf(index + 1),
					"player", entry.name(),
					"wins", String.valueOf(entry.wins())));
		}
		if (sender instanceof Player player) {
			// The own line is shown only when the player has a rank above 0 and stored stats.
			int rank = plugin.store().rank(player.getUniqueId());
			StatsStore.Stats own = plugin.store().get(player.getUniqueId());
			if (rank > 0 && own != null) {
				plugin.message(sender, "top-own", Map.of("place", String.valueOf(rank), "wins", String.valueOf(own.total())));
			}
		}
	}

	/** Spieler-Statistik fuer sich selbst oder fuer einen bekannten Namen. */
	private void stats(CommandSender sender, String[] args) {
		UUID uuid;
		if (args.length >= 2) {
			// An exact online name is tried first, then the stored name lookup.
			Player online = Bukkit.getPlayerExact(args[1]);
			uuid = online != null ? online.getUniqueId() : plugin.store().byName(args[1]);
			if (uuid == null) {
				deny(sender, "unknown-player", Map.of("player", args[1]));
				return;
			}
		} else if (sender instanceof Player self) {
			uuid = self.getUniqueId();
		} else {
			plugin.message(sender, "players-only");
			return;
		}
		StatsStore.Stats stats = plugin.store().get(uuid);
		// The stored name is preferred, then the name as typed, then the sender's own name.
		String name = stats != null && !stats.name().isEmpty() ? stats.name() : args.length >= 2 ? args[1] : sender.getName();
		Map<String, String> values = new HashMap<>();
		values.put("player", name);
		values.put("wins", String.valueOf(stats == null ? 0 : stats.total()));
		int rank = plugin.store().rank(uuid);
		// A rank of 0 or below is shown as "-".
		values.put("place", rank > 0 ? String.valueOf(rank) : "-");
		values.put("best", String.valueOf(stats == null ? 0 : stats.best()));
		values.put("streak", String.valueOf(plugin.store().streakOf(uuid)));
		plugin.message(sender, "stats-header", values);
		plugin.message(sender, "stats-total", values);
		plugin.message(sender, "stats-streak", values);
		// One line per GameType in enum order; players with no stats get 0 for each.
		for (GameType type : GameType.values()) {
			// Each row gets a copy, so overriding wins per type does not change the totals map.
			Map<String, String> row = new HashMap<>(values);
			row.put("game", plugin.settings().game(type).name());
			row.put("wins", String.valueOf(stats == null ? 0 : stats.wins(type)));
			plugin.message(sender, "stats-type", row);
		}
	}

	/** Schaltet die Anzeige der Spiele fuer diesen Spieler um. */
	private void toggle(CommandSender sender, String[] args) {
		if (!(sender instanceof Player player)) {
			plugin.message(sender, "players-only");
			return;
		}
		if (!plugin.settings().toggleEnabled) {
			deny(sender, "toggle-disabled");
			return;
		}
		if (!player.hasPermission(ChatGamesPlugin.PERM_TOGGLE)) {
			deny(sender, "no-permission");
			return;
		}
		boolean hidden = plugin.store().hidden(player.getUniqueId());
		// This starting value is replaced in both branches below.
		boolean next = hidden;
		if (args.length >= 2) {
			next = switch (args[1].toLowerCase(Locale.ROOT)) {
				// The words mean "hide" and give true; any other word just flips the current
				// state.
				case "off", "hide", "false", "no" -> true;
				case "on", "show", "true", "yes" -> false;
				default -> !hidden;
			};
		} else {
			next = !hidden;
		}
		// The name is stored together with the flag.
		plugin.store().setHidden(player.getUniqueId(), player.getName(), next);
		// true means hidden, so it gets the toggled-off reply.
		plugin.message(sender, next ? "toggled-off" : "toggled-on");
		plugin.sound(player, "toggle");
	}

	private void reset(CommandSender sender, String[] args) {
		if (args.length < 2) {
			deny(sender, "usage-reset");
			return;
		}
		if (args[1].equalsIgnoreCase("all")) {
			// Resetting everyone needs the extra word confirm; without it only the confirmation
			// prompt is sent.
			if (args.length >= 3 && args[2].equalsIgnoreCase("confirm")) {
				// The reset and its count reply run later as a task on Scheduler.global, not
				// during the command call.
				Scheduler.global(plugin, () -> {
					int count = plugin.store().resetAll();
					plugin.message(sender, "reset-all-done", Map.of("count", String.valueOf(count)));
				});
			} else {
				plugin.message(sender, "reset-all-confirm");
			}
			return;
		}
		Player online = Bukkit.getPlayerExact(args[1]);
		// Same lookup as in stats: online player first, then stored name.
		final UUID uuid = online != null ? online.getUniqueId() : plugin.store().byName(args[1]);
		if (uuid == null) {
			deny(sender, "unknown-player", Map.of("player", args[1]));
			return;
		}
		// The reply uses the name as typed, not the stored one.
		final String name = args[1];
		Scheduler.global(plugin, () -> {
			// false from reset() gets the unknown-player reply.
			if (plugin.store().reset(uuid)) {
				plugin.message(sender, "reset-done", Map.of("player", name));
			} else {
				plugin.message(sender, "unknown-player", Map.of("player", name));
			}
		});
	}

	/**
	 * Type keys in enum order, joined with ", ".
	 */
	private static String typeList() {
		List<String> keys = new ArrayList<>();
		for (GameType type : GameType.values()) {
			keys.add(type.key);
		}
		return String.join(", ", keys);
	}

	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
		boolean admin = sender.hasPermission(ChatGamesPlugin.PERM_ADMIN);
		List<String> out = new ArrayList<>();
		if (args.length == 1) {
			out.addAll(PLAYER_SUBS);
			if (admin) {
				out.addAll(ADMIN_SUBS);
			}
		} else if (args.length == 2) {
			switch (args[0].toLowerCase(Locale.ROOT)) {
				// Only on and off are suggested, though more words are accepted.
				case "toggle" -> { out.addAll(List.of("on", "off")); }
				case "start" -> {
					if (admin) {
						for (GameType type : GameType.values()) {
							out.add(type.key);
						}
					}
				}
				case "stats", "reset" -> {
					// Shared case: non-admins get no suggestions at all for reset, while stats
					// offers names to everyone.
					if (args[0].equalsIgnoreCase("reset")) {
						if (!admin) {
							return List.of();
						}
						out.add("all");
					}
					out.addAll(Players.visibleNames(sender));
				}
				default -> { }
			}
		}
		// Filtering uses the last argument; from the third argument on, out is empty, so nothing
		// is suggested.
		String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
		List<String> filtered = new ArrayList<>();
		for (String entry : out) {
			// Case-insensitive prefix match: "st" keeps stats, start, stop and status.
			if (entry.toLowerCase(Locale.ROOT).startsWith(prefix)) {
				filtered.add(entry);
			}
		}
		return filtered;
	}
}
