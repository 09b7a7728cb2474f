/*
 * Expands placeholders in text for a player and an optional target. %target_x% forms are resolved
 * first against the target, then the four built-in player tokens, then anything PlaceholderAPI
 * knows, then the built-ins once more. PlaceholderAPI is found by reflection once in the
 * constructor. If the plugin is absent, disabled or its class cannot be loaded, only built-ins and
 * the target built-ins are resolved.
 */
package ft.keraune.funtalismans.rules;

import ft.keraune.funtalismans.FunTalismans;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

public final class PlaceholderResolver {

    /**
     * The group captures everything up to the next '%', so "%target_player_name%" yields
     * "player_name".
     */
    private static final Pattern TARGET_PLACEHOLDER =
            Pattern.compile("%target_([^%]+)%");

    /**
     * True only when the PlaceholderAPI class and its setPlaceholders method were both found. The
     * relational method may still be null while this is true.
     */
    private final boolean papi;
    private final Method setPlaceholdersMethod;
    private final Method setRelationalPlaceholdersMethod;

    public PlaceholderResolver(FunTalismans plugin) {
        Plugin papiPlugin = plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI");
        // Without a loaded and enabled PlaceholderAPI plugin, no reflection is attempted.
        if (papiPlugin == null || !papiPlugin.isEnabled()) {
            this.papi = false;
            this.setPlaceholdersMethod = null;
            this.setRelationalPlaceholdersMethod = null;
            return;
        }

        Method setPlaceholders = null;
        Method setRelationalPlaceholders = null;
        boolean available = false;
        try {
            // The class is looked up through the PlaceholderAPI plugin's own class loader, with
            // initialization off.
            ClassLoader classLoader = papiPlugin.getClass().getClassLoader();
            Class<?> placeholderApiClass = Class.forName(
                    "me.clip.placeholderapi.PlaceholderAPI",
                    false,
                    classLoader
            );
            setPlaceholders = placeholderApiClass.getMethod(
                    "setPlaceholders",
                    OfflinePlayer.class,
                    String.class
            );
            try {
                setRelationalPlaceholders = placeholderApiClass.getMethod(
                        "setRelationalPlaceholders",
                        Player.class,
                        Player.class,
                        String.class
                );
            } catch (NoSuchMethodException ignored) {
                // Relational placeholders are optional.
            }
            // Reached only once setPlaceholders was found; a missing relational method does not
            // stop this.
            available = true;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // PlaceholderAPI could not be loaded; only built-ins are resolved.
        }

        this.papi = available;
        this.setPlaceholdersMethod = setPlaceholders;
        this.setRelationalPlaceholdersMethod = setRelationalPlaceholders;
    }

    public boolean isPapiAvailable() {
        return papi;
    }

    public String resolve(Player player, @Nullable Player targetOrNull, String text) {
        // Null or empty input gives an empty string, not null.
        if (text == null || text.isEmpty()) return "";

        // 1) Resolve target-prefixed placeholders first (%target_x% -> %x% on target)
        String resolved = replaceTargetPlaceholders(targetOrNull, text);

        // 2) Resolve built-ins on player
        resolved = resolveBuiltIns(player, resolved);

        // 3) Let PlaceholderAPI resolve remaining placeholders
        if (papi) {
            try {
                // Relational placeholders are applied before plain ones, and only when a target
                // exists and the method was found.
                if (targetOrNull != null && setRelationalPlaceholdersMethod != null) {
                    resolved = invoke(setRelationalPlaceholdersMethod, player, targetOrNull, resolved);
                }
                resolved = invoke(setPlaceholdersMethod, player, resolved);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                // keep fallback
            }
        }

        // 4) Re-resolve built-ins in case PAPI returned built-in tokens
        resolved = resolveBuiltIns(player, resolved);
        return resolved;
    }

    private String replaceTargetPlaceholders(@Nullable Player targetOrNull, String text) {
        // Without a target, %target_...% tokens are left as they are for the later stages.
        if (targetOrNull == null) return text;

        Matcher m = TARGET_PLACEHOLDER.matcher(text);
        StringBuffer sb = new StringBuffer();

        while (m.find()) {
            String inner = m.group(1);           // player_name, player_level, ...
            String asToken = "%" + inner + "%";  // %player_name%

            String repl;
            // The built-in check ignores case, but the replacement is exact-case, so the token is
            // lowercased first. For example, %target_PLAYER_NAME% becomes %player_name% and is
            // filled with the target's name.
            if (isBuiltInToken(asToken)) {
                repl = resolveBuiltInSingle(targetOrNull, asToken.toLowerCase(Locale.ROOT));
            } else if (papi) {
                try {
                    repl = invoke(setPlaceholdersMethod, targetOrNull, asToken);
                } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                    repl = asToken;
                }
            } else {
                repl = asToken;
            }

            // quoteReplacement keeps '$' and '\' in resolved values from being read as group
            // references. A null value becomes an empty string.
            m.appendReplacement(sb, Matcher.quoteReplacement(repl == null ? "" : repl));
        }

        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * The PlaceholderAPI methods are static, so they are invoked with a null receiver. A
     * non-string result becomes "". A missing method throws NoSuchMethodException, which every
     * caller catches.
     */
    private String invoke(Method method, Object... arguments) throws ReflectiveOperationException {
        if (method == null) {
            throw new NoSuchMethodException("PlaceholderAPI method is unavailable");
        }
        Object result = method.invoke(null, arguments);
        return result instanceof String value ? value : "";
    }

    private String resolveBuiltIns(Player player, String text) {
        // A null game mode falls back to "SURVIVAL".
        GameMode gm = player.getGameMode();
        return applyBuiltIns(
                text,
                player.getName(),
                player.getWorld().getName(),
                player.getUniqueId().toString(),
                gm != null ? gm.name() : "SURVIVAL"
        );
    }

    private String resolveBuiltInSingle(Player player, String token) {
        return resolveBuiltIns(player, token);
    }

    static boolean isBuiltInToken(String token) {
        if (token == null) {
            return false;
        }
        return switch (token.toLowerCase(Locale.ROOT)) {
            case "%player_name%", "%player_world%", "%player_uuid%", "%player_gm%" -> true;
            default -> false;
        };
    }

    /**
     * Replacement is literal and case-sensitive, so only the exact lowercase tokens change. Null
     * values become "", except the game mode, which becomes "SURVIVAL".
     */
    static String applyBuiltIns(
            String input,
            String playerName,
            String worldName,
            String uuid,
            String gameMode
    ) {
        if (input == null || input.isEmpty()) {
            return "";
        }

        String out = input;
        out = out.replace("%player_name%", playerName == null ? "" : playerName);
        out = out.replace("%player_world%", worldName == null ? "" : worldName);
        out = out.replace("%player_uuid%", uuid == null ? "" : uuid);
        out = out.replace("%player_gm%", gameMode == null ? "SURVIVAL" : gameMode);
        return out;
    }
}
