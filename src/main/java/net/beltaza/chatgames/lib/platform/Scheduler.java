package net.beltaza.chatgames.lib.platform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Schedules work on Bukkit's scheduler, or on Folia's global-region and
 * entity schedulers where the server is Folia. Delays are in ticks.
 */
public final class Scheduler {

    /** A scheduled task that can be cancelled. */
    public interface Task {
        void cancel();
    }

    private static final boolean FOLIA = detectFolia();

    private Scheduler() {
    }

    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Whether the server is Folia. */
    public static boolean folia() {
        return FOLIA;
    }

    /** Runs {@code run} after {@code delay} ticks and then every {@code period} ticks. */
    public static Task timer(Plugin plugin, Runnable run, long delay, long period) {
        if (FOLIA) {
            ScheduledTask task = Bukkit.getGlobalRegionScheduler()
                    .runAtFixedRate(plugin, ignored -> run.run(), delay, period);
            return task::cancel;
        }
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, run, delay, period);
        return task::cancel;
    }

    /** Runs {@code run} once after {@code delay} ticks. */
    public static Task later(Plugin plugin, Runnable run, long delay) {
        if (FOLIA) {
            ScheduledTask task = Bukkit.getGlobalRegionScheduler()
                    .runDelayed(plugin, ignored -> run.run(), delay);
            return task::cancel;
        }
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, run, delay);
        return task::cancel;
    }

    /** Runs {@code run} on the server thread (Folia: the global region). */
    public static void global(Plugin plugin, Runnable run) {
        if (FOLIA) {
            Bukkit.getGlobalRegionScheduler().execute(plugin, run);
        } else {
            Bukkit.getScheduler().runTask(plugin, run);
        }
    }

    /** Runs {@code run} on the thread that owns {@code player} (the server thread off Folia). */
    public static void atEntity(Plugin plugin, Player player, Runnable run) {
        if (FOLIA) {
            player.getScheduler().run(plugin, ignored -> run.run(), null);
        } else {
            Bukkit.getScheduler().runTask(plugin, run);
        }
    }
}
