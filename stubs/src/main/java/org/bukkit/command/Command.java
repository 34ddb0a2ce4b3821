// Stand-in for Bukkit's Command: a name and its aliases.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class Command {
    private final String name;
    private final List<String> aliases;

    protected Command(String name, List<String> aliases) {
        this.name = name.toLowerCase(Locale.ROOT);
        this.aliases = List.copyOf(aliases);
    }

    public String getName() {
        return name;
    }

    /** Stand-in: the name followed by the aliases. */
    public List<String> getLabels() {
        List<String> labels = new ArrayList<>();
        labels.add(name);
        for (String alias : aliases) labels.add(alias.toLowerCase(Locale.ROOT));
        return labels;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
