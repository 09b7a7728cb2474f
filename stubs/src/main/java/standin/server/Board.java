// Stand-in server runtime: the main scoreboard with its teams.
package standin.server;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.ChatColor;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

final class Board implements ScoreboardManager, Scoreboard {
    private final Map<String, BoardTeam> teams = new LinkedHashMap<>();

    @Override
    public Scoreboard getMainScoreboard() {
        return this;
    }

    @Override
    public Team getTeam(String name) {
        // A null name gives null here, and registerNewTeam takes one without complaint, unlike
        // Paper, which rejects a null team name with IllegalArgumentException.
        return teams.get(name);
    }

    @Override
    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        BoardTeam team = new BoardTeam(name);
        teams.put(name, team);
        return team;
    }

    @Override
    public Team getEntryTeam(String entry) {
        for (BoardTeam team : teams.values()) {
            if (team.entries.contains(entry)) return team;
        }
        return null;
    }

    @Override
    public Set<Team> getTeams() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(teams.values()));
    }

    private final class BoardTeam implements Team {
        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();
        private ChatColor color = ChatColor.RESET;

        private BoardTeam(String name) {
            this.name = name;
        }

        private void check() {
            if (teams.get(name) != this) throw new IllegalStateException("Unregistered scoreboard component");
        }

        @Override
        public String getName() {
            check();
            return name;
        }

        @Override
        public ChatColor getColor() {
            check();
            return color;
        }

        @Override
        public void setColor(ChatColor color) {
            check();
            this.color = color;
        }

        @Override
        public void addEntry(String entry) {
            check();
            for (BoardTeam team : teams.values()) team.entries.remove(entry);
            entries.add(entry);
        }

        @Override
        public boolean removeEntry(String entry) {
            check();
            return entries.remove(entry);
        }

        @Override
        public boolean hasEntry(String entry) {
            check();
            return entries.contains(entry);
        }

        @Override
        public Set<String> getEntries() {
            check();
            return Set.copyOf(entries);
        }

        @Override
        public void unregister() {
            check();
            teams.remove(name);
        }
    }
}
