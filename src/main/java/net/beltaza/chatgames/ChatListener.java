package net.beltaza.chatgames;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Reads the chat for answers.
 *
 * The early step runs at the configured priority, skips cancelled events,
 * decides whether a message wins and optionally hides it. The MONITOR step
 * then claims the round, unless another plugin cancelled the message.
 */
final class ChatListener implements Listener {

    /** What the early step decided, carried over to the MONITOR step. */
    private record Pending(Round round, boolean cancelledByUs) {}

    private final ChatGamesPlugin plugin;
    /**
     * The decision from the early step, carried over to the MONITOR step.
     * Keyed by the event itself, so two messages of the same player do not
     * overwrite each other's decision.
     */
    private final Map<Event, Pending> pending = new ConcurrentHashMap<>();
    private final EventPriority priority;

    ChatListener(ChatGamesPlugin plugin, EventPriority priority) {
        this.plugin = plugin;
        this.priority = priority;
    }

    EventPriority priority() {
        return priority;
    }

    /**
     * Both steps are registered on this object, so unregister() removes both.
     */
    void register() {
        // Registered at run time so the configured priority is used.
        // ignoreCancelled = true: a message cancelled before this step is not read.
        Bukkit.getPluginManager().registerEvent(AsyncPlayerChatEvent.class, this, priority,
                (listener, event) -> early(event), plugin, true);
        // ignoreCancelled = false on purpose: the MONITOR step must also see
        // the events the early step cancelled itself.
        Bukkit.getPluginManager().registerEvent(AsyncPlayerChatEvent.class, this,
                EventPriority.MONITOR, (listener, event) -> late(event), plugin, false);
    }

    void unregister() {
        HandlerList.unregisterAll(this);
        // Decisions whose MONITOR step will not come any more must not linger.
        pending.clear();
    }

    /** The early step - registered at run time, see {@link #register()}. */
    void early(Event raw) {
        if (!(raw instanceof AsyncPlayerChatEvent event)) {
            return;
        }
        // Runs on the async chat thread.
        Round round = plugin.check(event.getPlayer(), event.getMessage());
        if (round == null) {
            return;
        }
        boolean cancelledByUs = plugin.settings().hideCorrect;
        if (cancelledByUs) {
            event.setCancelled(true);
        }
        // Kept even when the message was hidden, so the MONITOR step can tell our cancel from
        // another plugin's.
        pending.put(raw, new Pending(round, cancelledByUs));
    }

    /** The MONITOR step - see {@link #early(Event)}. */
    void late(Event raw) {
        if (!(raw instanceof AsyncPlayerChatEvent event)) {
            return;
        }
        // Always removed here, so the map does not grow with handled events.
        Pending decision = pending.remove(raw);
        if (decision == null) {
            return;
        }
        // Another plugin cancelled the message, so the round stays open.
        if (event.isCancelled() && !decision.cancelledByUs()) {
            return;
        }
        plugin.claim(decision.round(), event.getPlayer());
    }

    /** How many decisions are waiting for their MONITOR step. */
    int pendingCount() {
        return pending.size();
    }
}
