/*
 * Writes the plugin's console status lines for startup, reload, live item updates and update
 * checks by turning each event into a message key plus placeholders and passing it to send. send
 * resolves both the console prefix and the keyed line through the plugin's message manager, colors
 * the joined text and writes it to the server console. Nothing is printed until the plugin
 * instance and its message manager exist, and any key whose text resolves blank is skipped, so
 * individual lines can be silenced from the message file.
 */
package ft.keraune.funtalismans.utils;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.manager.TalismanManager;

import java.util.Map;

import org.bukkit.Bukkit;

public final class ConsoleLog {

    private ConsoleLog() {
    }

    public static void statusEnabled() {
        send("console.status.enabled", Map.of());
    }

    public static void worldGuardInitialized() {
        send("console.integration.worldguard", Map.of());
    }

    /**
     * Two keys are sent in order, so the top border prints before the start line; the matching
     * bottom border comes from reloadFooter.
     */
    public static void reloadHeader() {
        send("console.reload.border-top", Map.of());
        send("console.reload.start", Map.of());
    }

    public static void reloadConfig() {
        send("console.reload.config", Map.of());
    }

    public static void reloadDefinitions() {
        send("console.reload.definitions", Map.of());
    }

    public static void reloadWorldGuard() {
        send("console.reload.worldguard", Map.of());
    }

    public static void reloadTalismans(int count) {
        send("console.reload.talismans", Map.of("count", String.valueOf(count)));
    }

    public static void reloadRarities(int count) {
        send("console.reload.rarities", Map.of("count", String.valueOf(count)));
    }

    public static void reloadQueued(int players) {
        send("console.reload.queued", Map.of("players", String.valueOf(players)));
    }

    public static void reloadDiff(TalismanManager.ReloadDiff diff) {
        // A null diff logs nothing instead of throwing.
        if (diff == null) {
            return;
        }
        // The four id collections are reported by their size, while unchangedDefinitions is
        // printed as the number it already holds.
        send(
                "console.reload.diff",
                Map.of(
                        "item_changes", String.valueOf(diff.itemChangedIds().size()),
                        "behavior_changes", String.valueOf(diff.behaviorChangedIds().size()),
                        "added", String.valueOf(diff.addedIds().size()),
                        "removed", String.valueOf(diff.removedIds().size()),
                        "unchanged", String.valueOf(diff.unchangedDefinitions())
                )
        );
    }

    public static void reloadMaintenanceSkipped() {
        send("console.reload.maintenance-skipped", Map.of());
    }

    public static void reloadFooter(long elapsedMillis) {
        send("console.reload.border-bottom", Map.of("ms", String.valueOf(elapsedMillis)));
    }

    /**
     * The reason passes through reasonLabel, so a code can show a configured label instead of its
     * raw text.
     */
    public static void liveUpdateQueued(String reason, int players) {
        send(
                "console.live-update.queued",
                Map.of("reason", reasonLabel(reason), "players", String.valueOf(players))
        );
    }

    public static void liveUpdateProgress(String reason, int players, int chunks, int entities, int containers) {
        send(
                "console.live-update.progress",
                Map.of(
                        "reason", reasonLabel(reason),
                        "players", String.valueOf(players),
                        "chunks", String.valueOf(chunks),
                        "entities", String.valueOf(entities),
                        "containers", String.valueOf(containers)
                )
        );
    }

    public static void liveUpdateCompleted(TalismanManager.BulkUpdateReport report) {
        // A cancelled run switches only the message key; both keys receive the same set of
        // placeholders.
        String key = report.cancelled() ? "console.live-update.cancelled" : "console.live-update.completed";
        send(
                key,
                Map.of(
                        "reason", reasonLabel(report.reason()),
                        "ms", String.valueOf(report.durationMillis()),
                        "players", String.valueOf(report.playersChanged()),
                        "entities", String.valueOf(report.entitiesScanned()),
                        "containers", String.valueOf(report.containersScanned()),
                        "chunks", String.valueOf(report.chunksScanned())
                )
        );
    }

    /**
     * The version must be non-null, since Map.of throws NullPointerException on a null value; the
     * same holds for the arguments of updateCheckAvailable and updateCheckFailed.
     */
    public static void updateCheckCurrent(String version) {
        send("console.update-check.current", Map.of("version", version));
    }

    /**
     * Prints a five-line block in fixed order: top border, notice, versions, download link, bottom
     * border.
     */
    public static void updateCheckAvailable(String current, String latest, String url) {
        send("console.update-check.border-top", Map.of());
        send("console.update-check.available", Map.of());
        send("console.update-check.versions", Map.of("current", current, "latest", latest));
        send("console.update-check.download", Map.of("url", url));
        send("console.update-check.border-bottom", Map.of());
    }

    public static void updateCheckFailed(String reason) {
        send("console.update-check.failed", Map.of("reason", reason));
    }

    /**
     * Looks up console.reasons.<reason> and uses that text when it is non-blank, otherwise falls
     * back to the raw reason with null turned into an empty string. The result is never null, so
     * it can always go into Map.of. For example, reason "reload" becomes the text configured at
     * console.reasons.reload, or stays "reload" if that entry is missing or blank.
     */
    private static String reasonLabel(String reason) {
        FunTalismans plugin = FunTalismans.getInstance();
        if (plugin == null || plugin.getMessageManager() == null) {
            return reason == null ? "" : reason;
        }
        String configured = plugin.getMessageManager().getRawMessage("console.reasons." + reason, Map.of());
        return configured == null || configured.isBlank()
                ? (reason == null ? "" : reason)
                : configured;
    }

    private static void send(String key, Map<String, String> placeholders) {
        FunTalismans plugin = FunTalismans.getInstance();
        // Returns without output when the plugin instance or its message manager is null.
        if (plugin == null || plugin.getMessageManager() == null) {
            return;
        }
        String prefix = plugin.getMessageManager().getRawMessage("console.prefix", Map.of());
        String line = plugin.getMessageManager().getRawMessage(key, placeholders);
        // Only the keyed line is checked for blank; a null prefix is treated as empty, so the line
        // still prints without it.
        if (line == null || line.isBlank()) {
            return;
        }
        // Coloring runs after joining, so color codes in both the prefix and the line are
        // translated.
        Bukkit.getConsoleSender().sendMessage(TextUtil.color((prefix == null ? "" : prefix) + line));
    }
}
