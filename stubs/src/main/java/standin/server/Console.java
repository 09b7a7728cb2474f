// Stand-in server runtime: the console sender; what it is sent is printed (colour codes stripped) and kept.
package standin.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.bukkit.command.ConsoleCommandSender;

public final class Console implements ConsoleCommandSender {
    private final StandInServer server;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    Console(StandInServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.print(StandInServer.stripColors(message));
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    /** The console is an operator without explicitly set permissions. */
    @Override
    public boolean hasPermission(String permission) {
        return server.plugins().permission(permission, true, Map.of());
    }

    /** Messages sent to the console, as sent (colour codes kept). */
    public List<String> messages() {
        return List.copyOf(messages);
    }
}
