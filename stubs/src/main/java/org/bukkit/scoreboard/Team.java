// Stand-in for the Paper API: a scoreboard team; an entry belongs to at most one team. Use after unregister throws.
package org.bukkit.scoreboard;

import java.util.Set;
import org.bukkit.ChatColor;

public interface Team {
    String getName();

    ChatColor getColor();

    void setColor(ChatColor color);

    /** Moves the entry here from any other team. */
    void addEntry(String entry);

    boolean removeEntry(String entry);

    boolean hasEntry(String entry);

    Set<String> getEntries();

    void unregister();
}
