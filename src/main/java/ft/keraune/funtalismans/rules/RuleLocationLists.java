/*
 * Holds world and region allow and block lists, and merges another set into this one list by list.
 * Merging trims entries, drops null or blank ones, removes case-insensitive duplicates, and
 * returns immutable copies.
 */
package ft.keraune.funtalismans.rules;

import java.util.ArrayList;
import java.util.List;

public record RuleLocationLists(
        List<String> allowedWorlds,
        List<String> blockedWorlds,
        List<String> allowedRegions,
        List<String> blockedRegions
) {
    public static RuleLocationLists empty() {
        return new RuleLocationLists(List.of(), List.of(), List.of(), List.of());
    }

    public boolean hasAny() {
        return !allowedWorlds.isEmpty()
                || !blockedWorlds.isEmpty()
                || !allowedRegions.isEmpty()
                || !blockedRegions.isEmpty();
    }

    public RuleLocationLists merge(RuleLocationLists other) {
        // A null or entirely empty other returns this same instance, so its lists are not cleaned
        // or copied.
        if (other == null || !other.hasAny()) {
            return this;
        }

        return new RuleLocationLists(
                mergeLists(allowedWorlds, other.allowedWorlds),
                mergeLists(blockedWorlds, other.blockedWorlds),
                mergeLists(allowedRegions, other.allowedRegions),
                mergeLists(blockedRegions, other.blockedRegions)
        );
    }

    /**
     * Base entries come first, so their spelling wins. For example, ["World"] merged with ["world
     * ", " "] gives ["World"].
     */
    private static List<String> mergeLists(List<String> base, List<String> extra) {
        List<String> merged = new ArrayList<>();
        addAllClean(merged, base);
        addAllClean(merged, extra);
        return List.copyOf(merged);
    }

    private static void addAllClean(List<String> out, List<String> values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        for (String value : values) {
            if (value == null || value.isBlank()) {
                continue;
            }
            boolean duplicate = false;
            for (String existing : out) {
                // The trimmed value is compared against entries already kept, which are trimmed
                // too, so "Nether" and " nether " count as the same entry.
                if (existing.equalsIgnoreCase(value.trim())) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                out.add(value.trim());
            }
        }
    }
}
