/*
 * Checks when the plugin exports its bundled talisman example files into the data folder. Two
 * tests boot the test server inherited from ServerTest and then inspect the folder, the log output
 * and the loaded talismans. The other two call static helpers of BundledTalismanResources
 * directly. The install marker file is what carries state between boots: once it is written, a
 * later boot exports nothing, even if an example file has been deleted.
 */
package ft.keraune.funtalismans.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;

import ft.keraune.funtalismans.ServerTest;
import ft.keraune.funtalismans.data.BundledTalismanResources.InstallMode;

/** J2: the bundled talisman examples are exported once, on a fresh data folder only. */
class BundledResourcesTest extends ServerTest {

    /**
     * Resolves the plugin's data folder under the server root that ServerTest provides, so each
     * test works in its own folder.
     */
    private Path data() {
        return root.resolve("plugins/FunTalismans");
    }

    @Test
    void freshInstallExportsOnceAndNeverRestoresADeletedExample() throws IOException {
        // The first boot on an empty folder counts as a fresh installation, so it must write the
        // marker, log that it exported two bundled files and load guardian-vest from them.
        boot();
        assertTrue(Files.isRegularFile(data().resolve(BundledTalismanResources.INSTALL_MARKER)));
        assertTrue(output().stream().anyMatch(l -> l.contains("First installation: exported 2 bundled")));
        assertTrue(plugin.getTalismanManager().getTalisman("guardian-vest") != null);
        // The server is stopped before the file is deleted so that the next boot() starts a new
        // plugin instance, and the first run must have recorded no errors.
        server.stop();
        assertEquals(List.of(), server.errors());

        // Deleting combat.conf shows that the marker, not the presence of files, decides:
        // guardian-vest must disappear while tal-mraka, loaded from an example that was not
        // deleted, stays.
        Files.delete(data().resolve("talismans/examples/combat.conf"));
        boot();
        assertFalse(Files.exists(data().resolve("talismans/examples/combat.conf")), "deleted example restored");
        assertNull(plugin.getTalismanManager().getTalisman("guardian-vest"));
        assertTrue(plugin.getTalismanManager().getTalisman("tal-mraka") != null);
        assertFalse(output().stream().anyMatch(l -> l.contains("First installation")));
    }

    @Test
    void existingInstallationGetsNoExamplesButAMarker() throws IOException {
        // A config.conf with no marker counts as an existing installation, so the boot writes only
        // the marker, exports no examples and keeps the owner's prefix.
        dataFile("config.conf", "plugin { prefix = \"[FT]\" }\n");
        boot();
        assertFalse(Files.exists(data().resolve("talismans.conf")));
        assertFalse(Files.exists(data().resolve("talismans")));
        assertTrue(Files.isRegularFile(data().resolve(BundledTalismanResources.INSTALL_MARKER)));
        assertTrue(output().stream().anyMatch(l -> l.contains("Existing FunTalismans installation detected")));
        assertTrue(plugin.getTalismanManager().getTalismanIds().isEmpty());
        assertEquals("[FT]", plugin.getPrefix(), "the owner's config.conf is kept");
    }

    @Test
    void installModeFollowsMarkerAndFolderContents() throws IOException {
        // Traces determineInstallMode: a missing or empty folder gives FRESH_INSTALLATION, any
        // file (even an empty messages.conf) gives EXISTING_INSTALLATION, and the marker gives
        // ALREADY_INITIALIZED whatever else is there.
        Path folder = root.resolve("data");
        assertEquals(InstallMode.FRESH_INSTALLATION, BundledTalismanResources.determineInstallMode(folder));
        Files.createDirectories(folder);
        assertEquals(InstallMode.FRESH_INSTALLATION, BundledTalismanResources.determineInstallMode(folder));
        Files.writeString(folder.resolve("messages.conf"), "");
        assertEquals(InstallMode.EXISTING_INSTALLATION, BundledTalismanResources.determineInstallMode(folder));
        Files.writeString(folder.resolve(BundledTalismanResources.INSTALL_MARKER), "");
        assertEquals(InstallMode.ALREADY_INITIALIZED, BundledTalismanResources.determineInstallMode(folder));

        // A regular file passed instead of a folder is treated as an existing installation, not as
        // a fresh one.
        Path file = Files.writeString(root.resolve("plain-file"), "x");
        assertEquals(InstallMode.EXISTING_INSTALLATION, BundledTalismanResources.determineInstallMode(file));
    }

    @Test
    void jarDiscoveryTakesOnlyConfFilesBelowTalismans() throws IOException {
        Path jar = root.resolve("plugin.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // Of these entries only a nested .conf file and an upper-case .CONF one qualify; the
            // directory entry, the .txt file, the top-level talismans.conf, the other folder, the
            // ".." path and the backslash name must all be skipped.
            for (String name : List.of("talismans/", "talismans/a/b.conf", "talismans/c.CONF", "talismans/readme.txt",
                    "talismans.conf", "other/d.conf", "talismans/../e.conf", "talismans\\f.conf")) {
                out.putNextEntry(new ZipEntry(name));
                out.closeEntry();
            }
        }
        assertEquals(Set.of("talismans/a/b.conf", "talismans/c.CONF"),
                BundledTalismanResources.discoverFromCodeSource(jar));
    }
}
