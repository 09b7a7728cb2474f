/*
 * Looks up WorldGuard regions and two custom state flags for a Bukkit location through reflection,
 * so nothing from WorldGuard or WorldEdit is linked at compile time. The constructor reads
 * config.conf settings, where each globalRules.worldGuard.* key can also be given as worldGuard.*.
 * If the integration is enabled and the required plugins are enabled, it builds a region query and
 * looks up the use and passive flags; it only looks flags up, so they are found only if something
 * such as registerCustomFlagsFromConfig registered them before. Every location check goes through
 * getApplicableRegionSet: canUseAt combines region and world lists, and queryCustomFlag resolves a
 * flag state and keeps it in a short-lived per-block cache. Reflection failures turn into an
 * unavailable hook, an empty region set or UNSET rather than exceptions.
 */
package ft.keraune.funtalismans.rules;

import com.typesafe.config.Config;

import ft.keraune.funtalismans.FunTalismans;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Optional WorldGuard integration.
 *
 * <p>The plugin must run without WorldGuard. This class therefore uses reflection
 * instead of importing WorldGuard or WorldEdit classes directly. The integration is
 * only active when WorldGuard and either WorldEdit or FastAsyncWorldEdit are enabled.</p>
 *
 * <p>Supported status flags:</p>
 * <ul>
 *   <li>{@code fun-talismans-use} = state of active/use abilities there.</li>
 *   <li>{@code fun-talismans-passive} = state of passive effects there.</li>
 * </ul>
 *
 * <p>Flag names can be changed in config.conf. The flag handles are resolved once when
 * this hook is created.</p>
 */
public final class WorldGuardHook {

    /**
     * Used by both the constructor and registerCustomFlagsFromConfig, so the names registered and
     * the names looked up agree when the config gives none.
     */
    private static final String DEFAULT_USE_FLAG = "fun-talismans-use";
    private static final String DEFAULT_PASSIVE_FLAG = "fun-talismans-passive";

    /**
     * UNSET covers three cases: no region gave an explicit ALLOW or DENY, the flag is unknown, or
     * the query could not run.
     */
    public enum FlagState { ALLOW, DENY, UNSET }

    private final FunTalismans plugin;
    /**
     * True only when a region query object was created; every location method checks it before
     * using the reflective fields.
     */
    private final boolean available;
    private final boolean customFlagsEnabled;

    private final Object query;
    /**
     * Cached reflection handles. They may be null even when the hook is available, and then
     * getApplicableRegionSet looks them up again on every call.
     */
    private final Method adaptBukkitLocationMethod;
    private final Method applicableRegionsMethod;
    private final String useFlagName;
    private final String passiveFlagName;
    /**
     * StateFlag objects resolved by name. Each is null when custom flags are off, the name is not
     * registered, or the registered flag is not a StateFlag; queryState returns UNSET for a null
     * flag.
     */
    private final Object useFlag;
    private final Object passiveFlag;

    /**
     * Keyed by world, block coordinates and action name, so every position inside one block shares
     * an entry.
     */
    private final Map<FlagCacheKey, FlagCacheEntry> flagStateCache = new HashMap<>();
    /**
     * Entries older than this are not served. A configured zero or negative value is clamped to 0,
     * which turns caching off entirely.
     */
    private final long flagCacheTtlMillis;
    /**
     * Clamped to at least 64, so a configured 10 becomes 64.
     */
    private final int maxFlagCacheEntries;

    public WorldGuardHook(FunTalismans plugin) {
        this.plugin = plugin;

        // runtimeConfig returns an empty config on any failure, so each getter below falls back to
        // its default.
        Config config = runtimeConfig(plugin);
        boolean integrationEnabled = getBoolean(config, "globalRules.worldGuard.enabled", true);
        this.customFlagsEnabled = getBoolean(config, "globalRules.worldGuard.customFlags.enabled", true);
        this.useFlagName = getString(config, "globalRules.worldGuard.customFlags.flags.use", DEFAULT_USE_FLAG);
        this.passiveFlagName = getString(config, "globalRules.worldGuard.customFlags.flags.passive", DEFAULT_PASSIVE_FLAG);
        this.flagCacheTtlMillis = Math.max(0L, getInt(config, "performance.worldguard.flag-cache-ttl-millis", 250));
        this.maxFlagCacheEntries = Math.max(64, getInt(config, "performance.worldguard.max-flag-cache-entries", 4096));

        Object tmpQuery = null;
        Object tmpUse = null;
        Object tmpPassive = null;
        Method tmpAdaptBukkitLocationMethod = null;
        Method tmpApplicableRegionsMethod = null;
        // Stays false unless query creation succeeds, so any exception leaves the hook unavailable
        // with every handle null.
        boolean ok = false;

        // WorldGuard plus WorldEdit or FastAsyncWorldEdit must be enabled.
        if (integrationEnabled && isPluginEnabled("WorldGuard") && isAnyPluginEnabled("WorldEdit", "FastAsyncWorldEdit")) {
            try {
                // A null result at any step of this chain throws inside invoke and lands in the
                // outer catch, leaving the hook unavailable.
                Object worldGuard = getWorldGuardInstance();

                Object platform = invoke(worldGuard, "getPlatform");
                Object container = invoke(platform, "getRegionContainer");
                tmpQuery = invoke(container, "createQuery");

                try {
                    // Cached reflection handles are optional; lookups are repeated per query if missing.
                    Class<?> bukkitAdapter = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
                    // A failure here leaves the cached handles null but does not make the hook
                    // unavailable.
                    tmpAdaptBukkitLocationMethod = bukkitAdapter.getMethod("adapt", Location.class);
                    Class<?> weLocation = Class.forName("com.sk89q.worldedit.util.Location");
                    tmpApplicableRegionsMethod = tmpQuery.getClass().getMethod("getApplicableRegions", weLocation);
                } catch (Throwable ignored) {
                    // Dynamic lookup below will adapt Bukkit Location -> WorldEdit Location.
                }

                // Flags are only looked up here, never registered, so a renamed flag stays
                // unresolved until it is registered by name.
                if (customFlagsEnabled) {
                    Object registry = invoke(worldGuard, "getFlagRegistry");
                    tmpUse = getFlag(registry, useFlagName);
                    tmpPassive = getFlag(registry, passiveFlagName);
                    // The hook stays available after this warning. Region lists still work, and
                    // queries that use a missing flag return UNSET.
                    if (tmpUse == null || tmpPassive == null) {
                        plugin.getLogger().warning("Some global WorldGuard flags are not registered. Restart the server if you changed flag names.");
                    }
                }

                ok = tmpQuery != null;
            } catch (Throwable t) {
                plugin.getLogger().warning("WorldGuard integration could not be initialized: " + rootMessage(t));
            }
        }

        // Every final field is assigned once from the temporaries, whether or not initialization
        // succeeded.
        this.query = tmpQuery;
        this.adaptBukkitLocationMethod = tmpAdaptBukkitLocationMethod;
        this.applicableRegionsMethod = tmpApplicableRegionsMethod;
        this.useFlag = tmpUse;
        this.passiveFlag = tmpPassive;
        this.available = ok;
    }

    /**
     * Registers the global use and passive StateFlags in the WorldGuard flag registry,
     * using the flag names from config.conf. Existing compatible flags are reused.
     */
    public static void registerCustomFlagsFromConfig(JavaPlugin plugin) {
        java.util.logging.Logger log = plugin.getLogger();
        // Only presence is checked here, while the constructor requires WorldGuard and a WorldEdit
        // variant to be enabled.
        if (!isPluginPresent("WorldGuard")) return;

        // Reads the file straight from the data folder, copying the bundled config.conf first if
        // it is missing, instead of using the plugin's config handler.
        Config config = loadConfig(plugin);
        boolean integrationEnabled = getBoolean(config, "globalRules.worldGuard.enabled", true);
        boolean flagsEnabled = getBoolean(config, "globalRules.worldGuard.customFlags.enabled", true);
        if (!integrationEnabled || !flagsEnabled) return;

        String use = getString(config, "globalRules.worldGuard.customFlags.flags.use", DEFAULT_USE_FLAG);
        String passive = getString(config, "globalRules.worldGuard.customFlags.flags.passive", DEFAULT_PASSIVE_FLAG);

        try {
            Object worldGuard = getWorldGuardInstance();
            Object registry = invoke(worldGuard, "getFlagRegistry");

            // Each flag is attempted on its own, so a failure on the use flag does not stop the
            // passive flag from being registered.
            Object useFlag = tryRegisterStateFlag(registry, use, log, true);
            Object passiveFlag = tryRegisterStateFlag(registry, passive, log, true);

            // The summary is logged only when both flags were registered or reused; partial
            // failures were already warned about.
            if (useFlag != null && passiveFlag != null) {
                log.info("Registered/checked 2 global WorldGuard talisman flags: " + use + ", " + passive + ".");
            }
        } catch (Throwable t) {
            log.warning("Could not register WorldGuard custom flags: " + rootMessage(t));
        }
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean areCustomFlagsEnabled() {
        return available && customFlagsEnabled;
    }

    /**
     * IDs are lowercased with Locale.ROOT so comparisons against configured names ignore case. The
     * result is empty when the hook is unavailable, the query failed, or getRegions returned
     * something that is not iterable.
     */
    public Set<String> getRegionsAt(Location loc) {
        Object set = getApplicableRegionSet(loc);
        if (set == null) return Set.of();

        Set<String> out = new HashSet<>();
        for (Object region : iterable(invokeSilently(set, "getRegions"))) {
            String id = stringValue(invokeSilently(region, "getId"));
            if (id != null) out.add(id.toLowerCase(Locale.ROOT));
        }
        return out;
    }

    public boolean inAny(Location loc, List<String> regions) {
        // A null or empty list means no restriction and yields true even without WorldGuard. A
        // non-empty list yields false when regions cannot be checked.
        if (regions == null || regions.isEmpty()) return true;
        if (!isAvailable() || loc == null) return false;

        Set<String> current = getRegionsAt(loc);
        if (current.isEmpty()) return false;

        for (String wanted : regions) {
            if (wanted != null && current.contains(wanted.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    public boolean inBlocked(Location loc, List<String> blockedRegions) {
        // Needed because inAny returns true for an empty list; without this guard, an empty
        // blocklist would block everywhere.
        if (blockedRegions == null || blockedRegions.isEmpty()) return false;
        return inAny(loc, blockedRegions);
    }

    /**
     * Queries the global custom WorldGuard flag used by the selected action.
     *
     * @return ALLOW/DENY/UNSET. UNSET means "no explicit custom flag rule".
     */
    public FlagState queryCustomFlag(Location loc, TalismanAction action) {
        if (!areCustomFlagsEnabled() || loc == null) return FlagState.UNSET;

        // A null action is treated as USE. Only PASSIVE selects passiveFlag below; every other
        // action uses the use flag.
        TalismanAction checkedAction = action == null ? TalismanAction.USE : action;
        FlagCacheKey cacheKey = FlagCacheKey.from(loc, checkedAction.name());
        // A hit can be up to TTL milliseconds old, so a changed region flag takes effect after at
        // most that delay.
        FlagState cached = getCachedFlagState(cacheKey);
        if (cached != null) return cached;

        Object set = getApplicableRegionSet(loc);
        // A failed region lookup is not cached, so the next call retries it.
        if (set == null) return FlagState.UNSET;

        Object actionFlag = checkedAction == TalismanAction.PASSIVE ? passiveFlag : useFlag;
        FlagState result = queryState(set, actionFlag);
        // UNSET results are cached too, so repeated checks in unflagged areas also skip the
        // WorldGuard query.
        cacheFlagState(cacheKey, result);
        return result;
    }

    /**
     * Checks the plugin-side whitelist (world/region) and blacklist lists
     * (world/region) for the given location. Custom WorldGuard flags are not
     * considered here.
     */
    public boolean canUseAt(Location loc, List<String> allowedWorlds, List<String> blockedWorlds, List<String> allowedRegions, List<String> blockedRegions) {
        // A null location passes every list.
        if (loc == null) return true;

        World world = loc.getWorld();
        String worldName = world == null ? "" : world.getName();

        boolean hasWorldWhitelist = hasValues(allowedWorlds);
        boolean hasRegionWhitelist = hasValues(allowedRegions);
        boolean hasAnyWhitelist = hasWorldWhitelist || hasRegionWhitelist;

        // A world whitelist counts only if it has a non-blank entry; otherwise worldAllowed stays
        // false.
        boolean worldAllowed = hasWorldWhitelist && containsIgnoreCase(allowedWorlds, worldName);
        boolean worldBlocked = containsIgnoreCase(blockedWorlds, worldName);

        // Region rules outrank world rules. Decision order:
        //   1) region blocked = block
        //   2) region allowed = allow, even inside a blocked world
        //   3) world blocked  = block
        //   4) world allowed  = allow
        //   5) no whitelist configured = allow, otherwise block
        LocationRuleDecision regionDecision = queryRegionRuleDecision(loc, allowedRegions, blockedRegions);
        // Example: the world is in blockedWorlds but the location is in region arena, which is in
        // allowedRegions, so the result is ALLOW and the method returns true. UNAVAILABLE and
        // NEUTRAL both fall through to the world rules, so with only a region whitelist and no
        // WorldGuard, hasAnyWhitelist makes the result false.
        if (regionDecision == LocationRuleDecision.DENY) return false;
        if (regionDecision == LocationRuleDecision.ALLOW) return true;

        if (worldBlocked) return false;

        // If a whitelist exists, being inside it allows usage.
        if (worldAllowed) return true;

        // Not on any whitelist: allow only when no whitelist is configured.
        return !hasAnyWhitelist;
    }

    /**
     * Returns NEUTRAL when neither list has entries or the location is in no region. It returns
     * UNAVAILABLE when lists exist but regions cannot be checked; canUseAt treats both the same.
     */
    private LocationRuleDecision queryRegionRuleDecision(Location loc, List<String> allowedRegions, List<String> blockedRegions) {
        boolean hasAllowedRegions = hasValues(allowedRegions);
        boolean hasBlockedRegions = hasValues(blockedRegions);
        if (!hasAllowedRegions && !hasBlockedRegions) return LocationRuleDecision.NEUTRAL;
        if (!isAvailable() || loc == null || loc.getWorld() == null) return LocationRuleDecision.UNAVAILABLE;

        Set<String> currentRegions = getRegionsAt(loc);
        if (currentRegions.isEmpty()) return LocationRuleDecision.NEUTRAL;

        // The blocklist is checked first, so a location inside both a blocked and an allowed
        // region is denied.
        if (matchesAnyRegion(currentRegions, blockedRegions)) return LocationRuleDecision.DENY;
        if (matchesAnyRegion(currentRegions, allowedRegions)) return LocationRuleDecision.ALLOW;
        return LocationRuleDecision.NEUTRAL;
    }

    private boolean matchesAnyRegion(Set<String> currentRegions, List<String> configuredRegions) {
        if (currentRegions == null || currentRegions.isEmpty() || configuredRegions == null || configuredRegions.isEmpty()) return false;
        for (String wanted : configuredRegions) {
            // Blank entries are skipped; this matches hasValues, which does not count them as
            // configured.
            if (wanted == null || wanted.isBlank()) continue;
            if (currentRegions.contains(wanted.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    private enum LocationRuleDecision {
        ALLOW,
        DENY,
        NEUTRAL,
        UNAVAILABLE
    }

    /**
     * Returns null instead of throwing whenever regions cannot be determined; callers map null to
     * an empty set or UNSET.
     */
    private Object getApplicableRegionSet(Location loc) {
        if (!isAvailable() || loc == null || loc.getWorld() == null) return null;
        try {
            // Prefers the cached adapt handle and otherwise resolves BukkitAdapter.adapt on every
            // call.
            Object adapted = adaptBukkitLocationMethod == null ? adaptLocation(loc) : adaptBukkitLocationMethod.invoke(null, loc);
            if (applicableRegionsMethod != null) return applicableRegionsMethod.invoke(query, adapted);

            // No cached method handle: look it up now.
            Class<?> weLocation = Class.forName("com.sk89q.worldedit.util.Location");
            // Resolves the class and method again on each call, which costs more than the cached
            // handle.
            return query.getClass().getMethod("getApplicableRegions", weLocation).invoke(query, adapted);
        } catch (Throwable t) {
            // Failures are logged and treated as "no region set".
            plugin.getLogger().warning("Could not query WorldGuard regions: " + rootMessage(t));
            return null;
        }
    }

    private FlagState queryState(Object set, Object flag) {
        if (set == null || flag == null) return FlagState.UNSET;

        // Ask WorldGuard's own resolver first; fall back to reading the flag value of each region.
        FlagState queried = queryStateUsingWorldGuardResolver(set, flag);
        // The resolver answers only ALLOW or DENY when a rule applies; UNSET triggers the
        // fallback, which reads each region's own value.
        if (queried != FlagState.UNSET) return queried;
        return queryStateByRegionFallback(set, flag);
    }

    private FlagState getCachedFlagState(FlagCacheKey key) {
        // A null return means a cache miss, including when caching is disabled with a TTL of 0.
        if (flagCacheTtlMillis <= 0L || key == null) return null;
        FlagCacheEntry entry = flagStateCache.get(key);
        if (entry == null) return null;
        long now = System.currentTimeMillis();
        // The comparison is strict, so an entry exactly TTL old is still served. With a TTL of 250
        // and creation at 1000, it is served at 1250 and removed at 1251.
        if (now - entry.createdAtMillis() > flagCacheTtlMillis) {
            flagStateCache.remove(key);
            return null;
        }
        return entry.state();
    }

    private void cacheFlagState(FlagCacheKey key, FlagState state) {
        if (flagCacheTtlMillis <= 0L || key == null || state == null) return;
        // When the cache is full, expired entries are pruned first. If it is still full because
        // every entry is fresh, the whole map is cleared. For example, 4096 fresh entries are
        // dropped, then the new one is inserted.
        if (flagStateCache.size() >= maxFlagCacheEntries) {
            long cutoff = System.currentTimeMillis() - flagCacheTtlMillis;
            flagStateCache.entrySet().removeIf(entry -> entry.getValue().createdAtMillis() < cutoff);
            if (flagStateCache.size() >= maxFlagCacheEntries) {
                flagStateCache.clear();
            }
        }
        flagStateCache.put(key, new FlagCacheEntry(state, System.currentTimeMillis()));
    }

    /**
     * Records compare by component, so two locations in the same block with the same action name
     * share an entry, while USE and PASSIVE at one block do not.
     */
    private record FlagCacheKey(java.util.UUID worldId, int blockX, int blockY, int blockZ, String action) {
        private static FlagCacheKey from(Location location, String action) {
            World world = location.getWorld();
            return new FlagCacheKey(
                    world == null ? new java.util.UUID(0L, 0L) : world.getUID(),
                    location.getBlockX(),
                    location.getBlockY(),
                    location.getBlockZ(),
                    action == null ? "use" : action
            );
        }
    }

    private record FlagCacheEntry(FlagState state, long createdAtMillis) {
    }

    /**
     * Builds a one-element StateFlag array to match the variadic queryState and passes null as the
     * subject. A non-StateFlag or any reflection error gives UNSET silently, and the caller then
     * falls back.
     */
    private FlagState queryStateUsingWorldGuardResolver(Object set, Object flag) {
        try {
            Class<?> associableClass = Class.forName("com.sk89q.worldguard.protection.association.RegionAssociable");
            Class<?> stateFlagClass = Class.forName("com.sk89q.worldguard.protection.flags.StateFlag");
            if (!stateFlagClass.isInstance(flag)) return FlagState.UNSET;

            Object flagsArray = java.lang.reflect.Array.newInstance(stateFlagClass, 1);
            java.lang.reflect.Array.set(flagsArray, 0, flag);
            Method method = set.getClass().getMethod("queryState", associableClass, flagsArray.getClass());
            Object state = method.invoke(set, (Object) null, flagsArray);
            return toFlagState(state);
        } catch (Throwable ignored) {
            return FlagState.UNSET;
        }
    }

    /**
     * DENY wins at once: regions [ALLOW, DENY] give DENY, [ALLOW, none] give ALLOW, and no
     * explicit values give UNSET. Unlike the resolver path, failures here are logged.
     */
    private FlagState queryStateByRegionFallback(Object set, Object flag) {
        try {
            Class<?> flagClass = Class.forName("com.sk89q.worldguard.protection.flags.Flag");
            boolean foundAllow = false;

            for (Object region : iterable(invokeSilently(set, "getRegions"))) {
                Object state = region.getClass().getMethod("getFlag", flagClass).invoke(region, flag);
                FlagState parsed = toFlagState(state);
                if (parsed == FlagState.DENY) return FlagState.DENY;
                if (parsed == FlagState.ALLOW) foundAllow = true;
            }
            return foundAllow ? FlagState.ALLOW : FlagState.UNSET;
        } catch (Throwable t) {
            plugin.getLogger().warning("Could not query WorldGuard flag state: " + rootMessage(t));
            return FlagState.UNSET;
        }
    }

    /**
     * Matches on the value's string form, so WorldGuard's state enum never has to be linked. Any
     * other value maps to UNSET.
     */
    private static FlagState toFlagState(Object state) {
        if (state == null) return FlagState.UNSET;
        String name = state.toString();
        if ("DENY".equalsIgnoreCase(name)) return FlagState.DENY;
        if ("ALLOW".equalsIgnoreCase(name)) return FlagState.ALLOW;
        return FlagState.UNSET;
    }

    /**
     * Accepts only a StateFlag. A flag of another type with the same name yields null, so queries
     * using it return UNSET.
     */
    private Object getFlag(Object registry, String name) {
        if (registry == null || name == null || name.isBlank()) return null;
        try {
            Object flag = registry.getClass().getMethod("get", String.class).invoke(registry, name);
            Class<?> stateFlag = Class.forName("com.sk89q.worldguard.protection.flags.StateFlag");
            return stateFlag.isInstance(flag) ? flag : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Turns any exception into null, with a warning when asked, so one bad flag name never stops
     * the caller.
     */
    private static Object tryRegisterStateFlag(Object registry, String name, java.util.logging.Logger log, boolean warnOnFailure) {
        try {
            return registerStateFlag(registry, name, log);
        } catch (Throwable t) {
            if (warnOnFailure) log.warning("Skipped WorldGuard flag '" + name + "': " + rootMessage(t));
            return null;
        }
    }

    /**
     * Registers a StateFlag (default true) with the given name, or returns the already
     * registered flag of that name if it is a StateFlag. Returns null for incompatible flags.
     */
    private static Object registerStateFlag(Object registry, String name, java.util.logging.Logger log) throws Exception {
        // Reuses an existing StateFlag of that name. Any other flag type under that name is
        // reported and left alone.
        if (registry == null || name == null || name.isBlank()) return null;

        Object existing = registry.getClass().getMethod("get", String.class).invoke(registry, name);
        Class<?> stateFlagClass = Class.forName("com.sk89q.worldguard.protection.flags.StateFlag");
        if (existing != null) {
            if (stateFlagClass.isInstance(existing)) return existing;
            log.warning("WorldGuard flag '" + name + "' already exists but is not a StateFlag. FunTalismans will not use it.");
            return null;
        }

        // The new flag has a default value of true.
        Constructor<?> constructor = stateFlagClass.getConstructor(String.class, boolean.class);
        Object flag = constructor.newInstance(name, true);

        Class<?> flagClass = Class.forName("com.sk89q.worldguard.protection.flags.Flag");
        try {
            registry.getClass().getMethod("register", flagClass).invoke(registry, flag);
            log.info("Registered WorldGuard flag: " + name);
            return flag;
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            // The exception is matched by simple class name because its class is not linked. On a
            // name conflict, the registry is read again and a StateFlag found there is reused.
            if (cause != null && cause.getClass().getSimpleName().equals("FlagConflictException")) {
                Object conflict = registry.getClass().getMethod("get", String.class).invoke(registry, name);
                if (stateFlagClass.isInstance(conflict)) return conflict;
                log.warning("WorldGuard flag conflict for '" + name + "'. Existing flag is not compatible.");
                return null;
            }
            // Other registration failures are rethrown to tryRegisterStateFlag, which logs them
            // and returns null.
            throw ex;
        }
    }

    private static Object adaptLocation(Location loc) throws Exception {
        Class<?> adapter = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
        return adapter.getMethod("adapt", Location.class).invoke(null, loc);
    }

    private static Object getWorldGuardInstance() throws Exception {
        Class<?> worldGuard = Class.forName("com.sk89q.worldguard.WorldGuard");
        return worldGuard.getMethod("getInstance").invoke(null);
    }

    /**
     * Only public no-argument methods are found. A null target throws, which the constructor and
     * the static registration method catch.
     */
    private static Object invoke(Object target, String method) throws Exception {
        return target.getClass().getMethod(method).invoke(target);
    }

    /**
     * Returns null for a null target or any failure; iterable and stringValue then turn that into
     * an empty list or a skipped ID.
     */
    private static Object invokeSilently(Object target, String method) {
        try {
            if (target == null) return null;
            return target.getClass().getMethod(method).invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean isPluginPresent(String name) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(name);
        return plugin != null;
    }

    private static boolean isPluginEnabled(String name) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    private static boolean isAnyPluginEnabled(String... names) {
        if (names == null) return false;
        for (String name : names) {
            if (name != null && isPluginEnabled(name)) return true;
        }
        return false;
    }

    private static com.typesafe.config.Config runtimeConfig(FunTalismans plugin) {
        try {
            if (plugin.getConfigHandler() != null) {
                com.typesafe.config.Config config = plugin.getConfigHandler().getConfig("config.conf");
                if (config != null) return config;
            }
        } catch (Throwable ignored) {
            // Fall back to defaults below.
        }
        return com.typesafe.config.ConfigFactory.empty();
    }

    /**
     * Passing false to saveResource never overwrites an existing file. Substitutions are resolved
     * after parsing, and any failure returns an empty config, which means defaults.
     */
    private static com.typesafe.config.Config loadConfig(JavaPlugin plugin) {
        try {
            File file = new File(plugin.getDataFolder(), "config.conf");
            if (!file.exists()) {
                plugin.getDataFolder().mkdirs();
                plugin.saveResource("config.conf", false);
            }
            return com.typesafe.config.ConfigFactory.parseFile(file).resolve();
        } catch (Throwable ignored) {
            return com.typesafe.config.ConfigFactory.empty();
        }
    }

    /**
     * Tries the primary path and then the worldGuard.* alternative. A value of the wrong type
     * throws inside the try and yields the fallback.
     */
    private static boolean getBoolean(com.typesafe.config.Config config, String path, boolean fallback) {
        try {
            if (config == null) return fallback;
            if (config.hasPath(path)) return config.getBoolean(path);
            String alternate = alternateWorldGuardPath(path);
            if (alternate != null && config.hasPath(alternate)) return config.getBoolean(alternate);
            return fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static int getInt(com.typesafe.config.Config config, String path, int fallback) {
        if (config == null) return fallback;
        try {
            if (config.hasPath(path)) return config.getInt(path);
            String alternate = alternateWorldGuardPath(path);
            if (alternate != null && config.hasPath(alternate)) return config.getInt(alternate);
            return fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static String getString(com.typesafe.config.Config config, String path, String fallback) {
        try {
            if (config == null) return fallback;
            if (config.hasPath(path)) return config.getString(path);
            String alternate = alternateWorldGuardPath(path);
            if (alternate != null && config.hasPath(alternate)) return config.getString(alternate);
            return fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Maps a globalRules.worldGuard.* path to the equivalent worldGuard.* path,
     * or returns null for any other path.
     */
    private static String alternateWorldGuardPath(String path) {
        // Example: globalRules.worldGuard.enabled maps to worldGuard.enabled, while
        // performance.worldguard.flag-cache-ttl-millis has no alternative and maps to null.
        String prefix = "globalRules.worldGuard.";
        if (!path.startsWith(prefix)) return null;
        return "worldGuard." + path.substring(prefix.length());
    }

    /**
     * Unwraps nested InvocationTargetExceptions from reflective calls. For example, one wrapping
     * IllegalStateException("x") gives "IllegalStateException: x", and a blank message gives only
     * the class name.
     */
    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current instanceof InvocationTargetException && current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return current.getClass().getSimpleName() + (message == null || message.isBlank() ? "" : ": " + message);
    }

    /**
     * Blank entries do not count, so a list holding only blanks is treated as not configured.
     */
    private boolean hasValues(List<String> list) {
        if (list == null || list.isEmpty()) return false;
        for (String v : list) if (v != null && !v.isBlank()) return true;
        return false;
    }

    private boolean containsIgnoreCase(List<String> list, String val) {
        if (list == null || list.isEmpty() || val == null) return false;
        for (String s : list) if (s != null && s.equalsIgnoreCase(val)) return true;
        return false;
    }

    /**
     * Null or any non-Iterable value yields an empty list, so loops over reflective results never
     * fail.
     */
    private Iterable<?> iterable(Object value) {
        if (value instanceof Iterable<?> it) return it;
        return List.of();
    }

    private String stringValue(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
