package ft.keraune.funtalismans.rules;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.Talisman;
import ft.keraune.funtalismans.utils.ConsoleLog;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Facade service for all rule evaluation (per-talisman and global).
 */
public final class RulesService {
    private final FunTalismans plugin;
    private RuleServices services;
    private GlobalRulesSettings global;

    public RulesService(FunTalismans plugin) {
        this.plugin = plugin;
        reload(false);
    }

    /**
     * Reloads cached rule settings and service references from config.
     */
    public void reload() {
        reload(false);
    }

    /**
     * Reloads cached rule settings and service references from config.
     *
     * @param reloadReport true to log WorldGuard status as a reload instead of an initial start.
     */
    public void reload(boolean reloadReport) {
        RuleServices nextServices = new RuleServices(plugin);
        GlobalRulesSettings nextGlobal = RulesServiceUtil.loadGlobal(plugin);
        this.services = nextServices;
        this.global = nextGlobal;

        if (!global.worldGuardEnabled()) {
            return;
        }

        if (services.worldGuard().isAvailable()) {
            if (reloadReport) {
                ConsoleLog.reloadWorldGuard();
            } else {
                ConsoleLog.worldGuardInitialized();
            }
            return;
        }

        logWorldGuardUnavailableReason();
    }

    private void logWorldGuardUnavailableReason() {
        Plugin worldGuard = plugin.getServer().getPluginManager().getPlugin("WorldGuard");
        Plugin worldEdit = plugin.getServer().getPluginManager().getPlugin("WorldEdit");
        if (worldEdit == null) {
            worldEdit = plugin.getServer().getPluginManager().getPlugin("FastAsyncWorldEdit");
        }

        if (worldGuard == null) {
            plugin.getLogger().warning("WorldGuard integration is enabled in config, but WorldGuard is not installed. "
                    + "Region rules and custom flags will be ignored.");
            return;
        }
        if (!worldGuard.isEnabled()) {
            plugin.getLogger().warning("WorldGuard is installed but is not enabled. "
                    + "Check the plugin load order and WorldGuard startup errors. "
                    + "Region rules and custom flags will be ignored.");
            return;
        }
        if (worldEdit == null) {
            plugin.getLogger().warning("WorldGuard is enabled, but WorldEdit/FastAsyncWorldEdit could not be resolved. "
                    + "Region rules and custom flags will be ignored.");
            return;
        }
        if (!worldEdit.isEnabled()) {
            plugin.getLogger().warning("WorldEdit/FastAsyncWorldEdit is installed but is not enabled. "
                    + "Region rules and custom flags will be ignored.");
            return;
        }

        plugin.getLogger().warning("WorldGuard and WorldEdit are enabled, but the integration could not be initialized. "
                + "Review the preceding exception for the exact cause. "
                + "Region rules and custom flags will be ignored.");
    }

    /**
     * Checks whether the player can use talismans at their current location.
     *
     * @param player the player to check.
     * @return {@code true} when not blocked.
     */
    public boolean isGloballyAllowed(Player player) {
        return isActionAllowed(player, TalismanAction.USE);
    }

    /**
     * Checks whether the player can trigger the given talisman action at their current location.
     *
     * @param player the player to check.
     * @param action talisman action to evaluate.
     * @return {@code true} when the action is allowed by the global rules and WorldGuard custom flags.
     */
    public boolean isActionAllowed(Player player, TalismanAction action) {
        if (player == null) {
            return true;
        }

        TalismanAction checkedAction = action == null ? TalismanAction.USE : action;
        if (!RulesServiceUtil.checkGlobal(player, global, services)) {
            return false;
        }

        return getCustomFlagState(player, checkedAction) != WorldGuardHook.FlagState.DENY;
    }

    /**
     * Checks whether the action is denied by WorldGuard's custom talisman flags.
     *
     * @param player the player to check.
     * @param action talisman action to evaluate.
     * @return {@code true} when the action should be blocked.
     */
    public boolean isBlockedByWorldGuardFlag(Player player, TalismanAction action) {
        if (player == null) {
            return false;
        }

        TalismanAction checkedAction = action == null ? TalismanAction.USE : action;
        return getCustomFlagState(player, checkedAction) == WorldGuardHook.FlagState.DENY;
    }

    public String getWorldGuardMessageKey(TalismanAction action) {
        if (action == null) {
            return "worldguard.blockedUse";
        }

        return switch (action) {
            case USE -> "worldguard.blockedUse";
            case PASSIVE -> "worldguard.blockedPassive";
        };
    }

    private WorldGuardHook.FlagState getCustomFlagState(Player player, TalismanAction action) {
        if (services == null || services.worldGuard() == null) {
            return WorldGuardHook.FlagState.UNSET;
        }
        return services.worldGuard().queryCustomFlag(player.getLocation(), action);
    }

    /**
     * Returns configured global deny actions.
     *
     * @return deny actions.
     */
    public DenyActions globalDeny() {
        return global.denyActions();
    }

    /**
     * Returns cached rule services.
     *
     * @return services.
     */
    public RuleServices services() {
        return services;
    }

    /**
     * Evaluates the talisman rule tree.
     *
     * @param player the player to check.
     * @param talisman the talisman containing rules.
     * @return true if allowed.
     */
    public boolean isTalismanAllowed(Player player, Talisman talisman) {
        if (talisman == null) {
            return true;
        }
        if (talisman.getRules() == null || talisman.getRules().root() == null) {
            return true;
        }
        return talisman.getRules().root().test(services, new RuleContext(player, null));
    }

    /**
     * Returns talisman specific deny actions.
     *
     * @param talisman the talisman.
     * @return deny actions.
     */
    public DenyActions talismanDeny(Talisman talisman) {
        if (talisman == null) {
            return null;
        }
        if (talisman.getRules() == null) {
            return null;
        }
        return talisman.getRules().denyActions();
    }
}
