package ft.keraune.funtalismans.data;

import ft.keraune.funtalismans.FunTalismans;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

/**
 * Copies the bundled {@code talismans} examples only during a true first installation.
 * After this installer has run once, FunTalismans never restores any file automatically,
 * even if the server owner deletes or edits one of these examples.
 */
public final class BundledTalismanResources {

    private static final String RESOURCE_ROOT = "talismans/";
    static final String INSTALL_MARKER = ".bundled-talismans-initialized";

    private BundledTalismanResources() {
    }

    /** Exports the bundled example files only when this plugin installation is new. */
    public static void installDefaultsOnce(FunTalismans plugin) {
        Path dataFolder = plugin.getDataFolder().toPath();

        InstallMode installMode;
        try {
            installMode = determineInstallMode(dataFolder);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not determine bundled talisman installation state: "
                    + cleanMessage(exception));
            return;
        }

        if (installMode == InstallMode.ALREADY_INITIALIZED) {
            return;
        }

        try {
            // The folder and marker are written before any file is exported.
            Files.createDirectories(dataFolder);
            writeInstallMarker(dataFolder);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not create bundled talisman installation marker: "
                    + cleanMessage(exception));
            return;
        }

        if (installMode == InstallMode.EXISTING_INSTALLATION) {
            plugin.getLogger().info("Existing FunTalismans installation detected. Bundled talisman files will not be restored automatically if they are missing or deleted.");
            return;
        }

        int exported = 0;
        if (exportResource(plugin, "talismans.conf")) {
            exported++;
        }

        Set<String> resources;
        try {
            resources = discover(plugin);
        } catch (Exception exception) {
            plugin.getLogger().warning("Could not scan bundled /talismans resources during first installation: "
                    + cleanMessage(exception));
            resources = Set.of();
        }
        for (String resource : resources) {
            if (exportResource(plugin, resource)) {
                exported++;
            }
        }
        plugin.getLogger().info("First installation: exported " + exported
                + " bundled talisman configuration file" + (exported == 1 ? "" : "s") + ".");
    }

    /** Copies one bundled file only when it is absent. Existing user files are never touched. */
    private static boolean exportResource(FunTalismans plugin, String resource) {
        File destination = new File(plugin.getDataFolder(), resource);
        if (destination.exists()) {
            return false;
        }

        try {
            File parent = destination.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            plugin.saveResource(resource, false);
            return true;
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Bundled talisman resource could not be exported: " + resource);
            return false;
        }
    }

    /** States that decide whether a bundled-resource export is allowed. */
    enum InstallMode {
        /** Nothing from FunTalismans exists yet. The bundled examples are exported. */
        FRESH_INSTALLATION,
        /** The data folder already has content. The bundled examples are not exported; missing files are not restored. */
        EXISTING_INSTALLATION,
        /** The installer marker shows that defaults have already been initialized. */
        ALREADY_INITIALIZED
    }

    /**
     * Determines the installation state from the marker file and a top-level listing of the
     * data folder.
     */
    static InstallMode determineInstallMode(Path dataFolder) throws IOException {
        Path marker = dataFolder.resolve(INSTALL_MARKER);
        if (Files.exists(marker)) {
            return InstallMode.ALREADY_INITIALIZED;
        }
        if (!Files.exists(dataFolder)) {
            return InstallMode.FRESH_INSTALLATION;
        }
        if (!Files.isDirectory(dataFolder)) {
            // There is content at the configured data-folder path. Treat it as an existing
            // installation rather than copying defaults into an unexpected path.
            return InstallMode.EXISTING_INSTALLATION;
        }

        try (Stream<Path> entries = Files.list(dataFolder)) {
            boolean empty = entries.findAny().isEmpty();
            return empty ? InstallMode.FRESH_INSTALLATION : InstallMode.EXISTING_INSTALLATION;
        }
    }

    private static void writeInstallMarker(Path dataFolder) throws IOException {
        Path marker = dataFolder.resolve(INSTALL_MARKER);
        String contents = "FunTalismans bundled talisman defaults have been initialized.\n"
                + "Bundled .conf files are only installed on the first installation.\n"
                + "If you delete one later, FunTalismans will not recreate it.\n";
        Files.writeString(
                marker,
                contents,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE
        );
    }

    private static Set<String> discover(FunTalismans plugin) throws IOException, URISyntaxException {
        URI location = plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI();
        return discoverFromCodeSource(Paths.get(location));
    }

    static Set<String> discoverFromCodeSource(Path codeSource) throws IOException {
        if (Files.isDirectory(codeSource)) {
            return discoverFromDirectory(codeSource);
        }
        return discoverFromJar(codeSource);
    }

    private static Set<String> discoverFromDirectory(Path classesRoot) throws IOException {
        Path talismanRoot = classesRoot.resolve("talismans");
        if (!Files.isDirectory(talismanRoot)) {
            return Set.of();
        }

        Set<String> resources = new LinkedHashSet<>();
        try (Stream<Path> paths = Files.walk(talismanRoot)) {
            paths.filter(Files::isRegularFile).filter(BundledTalismanResources::isConf).sorted().forEach(path -> {
                String relative = talismanRoot.relativize(path).toString().replace(File.separatorChar, '/');
                resources.add(RESOURCE_ROOT + relative);
            });
        }
        return resources;
    }

    private static Set<String> discoverFromJar(Path jarPath) throws IOException {
        if (!Files.isRegularFile(jarPath)) {
            return Set.of();
        }

        Set<String> resources = new LinkedHashSet<>();
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            jar.stream()
                    .filter(entry -> !entry.isDirectory())
                    .map(ZipEntry::getName)
                    .filter(BundledTalismanResources::isSafeResource)
                    .filter(BundledTalismanResources::isConf)
                    .sorted()
                    .forEach(resources::add);
        }
        return resources;
    }

    private static boolean isSafeResource(String name) {
        return name.startsWith(RESOURCE_ROOT) && !name.contains("..") && !name.contains("\\");
    }

    private static boolean isConf(Path path) {
        return isConf(path.getFileName().toString());
    }

    private static boolean isConf(String name) {
        return name.toLowerCase(Locale.ROOT).endsWith(".conf");
    }

    private static String cleanMessage(Throwable throwable) {
        if (throwable == null || throwable.getMessage() == null || throwable.getMessage().isBlank()) {
            return throwable == null ? "unknown error" : throwable.getClass().getSimpleName();
        }
        return throwable.getMessage().replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
    }
}
