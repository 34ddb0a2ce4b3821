// Stand-in for Paper's ScheduledTask (Folia schedulers; not run by the stand-in server).
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
