// Stand-in for Bukkit's scheduler: tasks due by server tick, run on the server thread by tick().
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * Bukkit's BukkitScheduler is an interface with many more methods, including asynchronous ones;
 * this stub is a class that runs tasks only when tick() is called, on the caller's thread.
 */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long tick;

    public BukkitTask runTask(Plugin plugin, Runnable run) {
        return runTaskLater(plugin, run, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable run, long delay) {
        return runTaskTimer(plugin, run, delay, -1);
    }

    public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable run, long delay, long period) {
        if (!plugin.isEnabled()) {
            // CraftBukkit's scheduler throws IllegalPluginAccessException here, not
            // IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        BukkitTask task = new BukkitTask(plugin, run, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (BukkitTask task : tasks) {
            if (task.owner == plugin) task.cancel();
        }
    }

    /** Stand-in: one server tick; runs every task that is due. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask task : tasks) {
                if (task.due <= tick) due.add(task);
            }
        }
        for (BukkitTask task : due) {
            if (task.isCancelled()) continue;
            try {
                task.run.run();
            } catch (RuntimeException e) {
                task.owner.getLogger().log(java.util.logging.Level.WARNING, "Task threw an exception", e);
            }
            synchronized (this) {
                if (task.period > 0) task.due = tick + task.period;
                else task.cancel();
            }
        }
    }
}
