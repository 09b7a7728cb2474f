/*
 * Base class for the plug-in tests. Each test boots a StandInServer in a fresh temporary root,
 * which loads the compiled plug-in from target/classes and enables it. After the test the server
 * is stopped, and the test fails if the host caught any exception. Helpers write data files, join
 * operator players and read the server's output.
 */
package ft.keraune.funtalismans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.server.SPlayer;
import standin.server.StandInServer;

/** Starts the plug-in the way the host does: loaded from its classes, onLoad, onEnable, ticks. */
public abstract class ServerTest {
    /**
     * JUnit makes a new temporary directory for each test, so data files and worlds never carry
     * over between tests.
     */
    @TempDir
    protected Path root;
    protected StandInServer server;
    protected FunTalismans plugin;

    protected FunTalismans boot() {
        return boot(false);
    }

    protected FunTalismans boot(boolean worldGuard) {
        server = StandInServer.start(root, worldGuard);
        // The path is relative to the working directory, so the main classes must be compiled
        // before these tests run.
        server.loadPlugin(Path.of("target", "classes"));
        server.enablePlugins();
        // The plug-in is taken from its static instance after enabling, not from loadPlugin.
        plugin = FunTalismans.getInstance();
        return plugin;
    }

    /** Writes a file into the plug-in's data folder (before boot this makes it an existing installation). */
    protected Path dataFile(String relative, String content) throws IOException {
        Path file = root.resolve("plugins/FunTalismans").resolve(relative);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        return file;
    }

    protected SPlayer op(String name) {
        SPlayer player = server.join(name);
        player.setOp(true);
        return player;
    }

    protected List<String> output() {
        return server.output();
    }

    @AfterEach
    void stopServer() {
        // A test that never calls boot, such as the validator check, leaves server null and skips
        // the shutdown.
        if (server != null) {
            server.stop();
            // Exceptions the host caught surface here even when every assertion in the test
            // passed.
            assertEquals(List.of(), server.errors(), "exceptions caught by the host");
        }
    }
}
