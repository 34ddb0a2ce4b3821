// Stand-in for Bukkit's Event.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    protected Event(boolean async) {
        this.async = async;
    }

    public boolean isAsynchronous() {
        return async;
    }
}
