// Stand-in for the Paper API: teams of entries (player names or entity UUID strings).
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {
    Team getTeam(String name);

    /** Throws IllegalArgumentException when the name is taken. */
    Team registerNewTeam(String name);

    /** The team holding the entry, or null. */
    Team getEntryTeam(String entry);

    Set<Team> getTeams();
}
