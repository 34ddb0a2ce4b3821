// Stand-in for Bukkit's BukkitTask: a task on the stand-in scheduler.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Bukkit's interface also declares getTaskId, getOwner and isSync.
 */
public class BukkitTask {
    final Plugin owner;
    final Runnable run;
    final long period;
    long due;
    private volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable run, long due, long period) {
        this.owner = owner;
        this.run = run;
        this.due = due;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
