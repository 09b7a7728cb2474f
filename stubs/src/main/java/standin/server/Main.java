// Stand-in server runtime: the console entry point (java -jar standin-server-1.0-server.jar [--worldguard] plugin.jar...).
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class Main {
    private Main() {
    }

    /** Reads stdin: "join NAME", "quit NAME", "tick [N]", "stop"; any other line is a console command. */
    public static void main(String[] args) throws IOException {
        boolean worldGuard = false;
        List<Path> jars = new ArrayList<>();
        for (String arg : args) {
            if (arg.equals("--worldguard")) worldGuard = true;
            else jars.add(Path.of(arg));
        }
        StandInServer server = StandInServer.start(Path.of(""), worldGuard);
        for (Path jar : jars) server.loadPlugin(jar);
        server.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            try {
                switch (words[0]) {
                    case "stop" -> {
                        server.stop();
                        return;
                    }
                    case "join" -> server.join(words[1]);
                    case "quit" -> server.quit(words[1]);
                    case "tick" -> server.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                    default -> server.dispatch(server.console(), line.trim());
                }
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        server.stop();
    }
}
