// Stand-in for Bukkit's plugin manager: the plugins, their listeners by priority and the
// permission defaults from their plugin.yml.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Registration(Class<? extends Event> type, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
    }

    private final Server server;
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase(Locale.ROOT));
    }

    /** Stand-in: makes a loaded plugin known, with the permissions its plugin.yml declares. */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
        plugin.getDescription().getPermissions().forEach((name, permission) ->
                permissionDefaults.put(name, String.valueOf(permission.get("default") == null ? "op" : permission.get("default"))));
    }

    /** Stand-in: a permission's default for a player who is op or not; unknown ones need op. */
    public boolean permissionDefault(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            // Spellings Bukkit also reads as not-op, such as notop or !operator, fall to the
            // default case here and need op.
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        server.print("[INFO] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        // Unlike Bukkit, an exception from onEnable is not caught here, and no enable event fires.
        plugin.setEnabled(true);
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        server.print("[INFO] Disabling " + plugin.getName());
        try {
            plugin.setEnabled(false);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Error while disabling", e);
        }
        // Unlike Bukkit, no disable event fires and the plugin's services stay registered.
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(registration -> registration.plugin() == plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned; Bukkit also registers the listener class's own
        // non-public handlers.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Event> type = (Class<? extends Event>) method.getParameterTypes()[0];
            registerEvent(type, listener, handler.priority(), (target, event) -> {
                try {
                    method.invoke(target, event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause() == null ? e : e.getCause());
                }
            }, plugin, handler.ignoreCancelled());
        }
    }

    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        handlers.add(new Registration(type, listener, priority, executor, plugin, ignoreCancelled));
    }

    /** Stand-in: what HandlerList.unregisterAll does. */
    public void unregister(Listener listener) {
        handlers.removeIf(registration -> registration.listener() == listener);
    }

    public void callEvent(Event event) {
        List<Registration> order = new ArrayList<>(handlers);
        order.sort(Comparator.comparing(Registration::priority));
        for (Registration registration : order) {
            if (!registration.type().isInstance(event)) continue;
            if (registration.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                registration.executor().execute(registration.listener(), event);
            } catch (RuntimeException e) {
                registration.plugin().getLogger().log(Level.SEVERE,
                        "Could not pass event " + event.getClass().getSimpleName(), e);
            }
        }
    }
}
