// Stand-in for the Paper API: access to the server's scoreboard.
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();
}
