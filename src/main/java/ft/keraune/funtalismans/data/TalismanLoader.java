/*
 * Builds the full talisman map from the data folder: first the `talismans` block of
 * talismans.conf, then every .conf file under talismans/ in sorted path order. Parsed talismans
 * and errors are collected in a fresh LoadAccumulator on each loadResult call and returned as
 * immutable copies. Parsing of each entry is delegated to TalismanParser. A failure becomes a
 * LoadError tied to a file and, when known, an id, instead of aborting the load. Ids are stored
 * lowercased, and a later definition replaces an earlier one, so folder files override the root
 * file.
 */
package ft.keraune.funtalismans.data;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.Talisman;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

public class TalismanLoader {
    
    private final FunTalismans plugin;

    /** A single reference to a configuration entry/file that failed to parse. */
    public record LoadError(String source, String talismanId, String message, Throwable cause) {
        public String displayTarget() {
            // For id "blaze" from "talismans/fire.conf" this gives "blaze (talismans/fire.conf)";
            // with a null or blank id it gives only the source.
            return (talismanId == null || talismanId.isBlank()) ? source : talismanId + " (" + source + ")";
        }
    }

    /** Immutable result of a complete load. */
    public record LoadResult(Map<String, Talisman> talismans, List<LoadError> errors) {
        public int errorCount() {
            // loadResult always passes a non-null list; the null check covers results built
            // elsewhere.
            return errors == null ? 0 : errors.size();
        }

        public boolean successful() {
            return errorCount() == 0;
        }
    }

    private static final class LoadAccumulator {
        /**
         * Keyed by the lowercased id, so ids that differ only in case collide and the later one
         * wins.
         */
        private final Map<String, Talisman> talismans = new HashMap<>();
        private final List<LoadError> errors = new ArrayList<>();

        private void addError(String source, String talismanId, String message, Throwable cause) {
            errors.add(new LoadError(source, talismanId, message, cause));
        }
    }

    public TalismanLoader(FunTalismans plugin) {
        this.plugin = plugin;
    }

    /** Loads all talismans and returns only the parsed map. Use {@link #loadResult()} to also get the errors. */
    public Map<String, Talisman> load() {
        return loadResult().talismans();
    }

    public LoadResult loadResult() {
        LoadAccumulator accumulator = new LoadAccumulator();

        // 1. MAIN SOURCE: `talismans.conf` in the plugin root. The root must contain a
        // `talismans { ... }` block. Missing/invalid root structure is reported explicitly.
        loadMainRootFile(accumulator);

        // 2. EXTENDED SOURCES: recursively scan only `/talismans/**/*.conf`. Each top-level key
        // of these files is a talisman id. Any parse/validation problem in an extension is
        // reported, but every other valid file is still loaded.
        loadRecursiveFolder(accumulator);

        // Map.copyOf and List.copyOf return unmodifiable snapshots, so callers cannot change the
        // accumulator's state.
        return new LoadResult(Map.copyOf(accumulator.talismans), List.copyOf(accumulator.errors));
    }

    private void loadMainRootFile(LoadAccumulator accumulator) {
        File mainFile = new File(plugin.getDataFolder(), "talismans.conf");
        // A missing root file is not an error; the folder sources may still supply every talisman.
        if (!mainFile.isFile()) return;

        try {
            // resolve() substitutes ${...} references inside this file. A reference that cannot be
            // resolved throws and is reported as one file-level error.
            Config config = ConfigFactory.parseFile(mainFile).resolve();
            if (config.hasPath("talismans")) {
                Config section = config.getConfig("talismans");
                for (String id : section.root().keySet()) {
                    parseAndAdd(id, section, accumulator, "talismans.conf");
                }
            } else {
                // This error applies only when the file exists but has no `talismans` block.
                accumulator.addError("talismans.conf", null,
                        "Missing required root block `talismans { ... }`.", null);
            }
        } catch (Exception e) {
            accumulator.addError("talismans.conf", null,
                    "Could not parse the root talisman configuration: " + cleanMessage(e), e);
        }
    }

    private void loadRecursiveFolder(LoadAccumulator accumulator) {
        File folder = new File(plugin.getDataFolder(), "talismans");
        if (!folder.isDirectory()) return;

        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            List<Path> configPaths = paths
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".conf"))
                    .sorted(Comparator.comparing(path -> path.toAbsolutePath().normalize().toString()))
                    .toList();

            for (Path path : configPaths) {
                // The relative path always uses forward slashes in messages, for example
                // talismans/fire/blaze.conf, on every OS.
                String relPath = "talismans/" + folder.toPath().relativize(path).toString().replace(File.separatorChar, '/');
                File file = path.toFile();

                try {
                    Config config = ConfigFactory.parseFile(file).resolve();
                    // Unlike the root file, a folder file has no wrapping block: each top-level
                    // key is itself a talisman id.
                    for (String id : config.root().keySet()) {
                        parseAndAdd(id, config, accumulator, relPath);
                    }
                } catch (Exception e) {
                    // Parse or resolve failures happen before any entry of the file is added, so a
                    // broken file contributes nothing while the other files still load.
                    accumulator.addError(relPath, null,
                            "Could not parse this HOCON file: " + cleanMessage(e), e);
                }
            }
        } catch (IOException e) {
            // A failed scan skips the whole folder, but talismans already loaded from the root
            // file are kept.
            accumulator.addError("talismans/", null,
                    "Could not scan the talisman directory: " + cleanMessage(e), e);
        }
    }

    private void parseAndAdd(String id, Config parent, LoadAccumulator accumulator, String source) {
        try {
            // Read inside the try: an entry that is not a block is this entry's error, not the file's.
            Config section = parent.getConfig(id);
            // Only the map key is lowercased; the original id is still passed to the parser and
            // used in messages.
            String normalizedId = id == null ? "" : id.toLowerCase(Locale.ROOT);
            if (normalizedId.isBlank()) {
                accumulator.addError(source, null, "A talisman definition has an empty ID.", null);
                return;
            }

            Talisman talisman = TalismanParser.parse(plugin, id, section);
            Talisman previous = accumulator.talismans.put(normalizedId, talisman);
            if (previous != null) {
                // Duplicates are only logged and are not recorded as LoadError, so successful()
                // can still be true when an override happened.
                plugin.getLogger().warning("Duplicate talisman id '" + id + "' in " + source
                        + ". The later definition overrides the previous one.");
            }
        } catch (Exception e) {
            // Any exception thrown by TalismanParser, such as the totemPop material check, records
            // an error under this id and leaves the talisman out of the map.
            accumulator.addError(source, id, cleanMessage(e), e);
        }
    }

    private static String cleanMessage(Throwable throwable) {
        if (throwable == null) return "Unknown configuration error.";
        String message = throwable.getMessage();
        if (message == null || message.isBlank()) return throwable.getClass().getSimpleName();
        // Collapses multi-line messages into one line; "bad\n   value" becomes "bad value".
        return message.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
    }
}
