/*
 * Bukkit plugin entry point that builds the plugin's services, wires them together and hands them
 * out through getters to the rest of the code. onLoad installs the bundled default files and
 * registers the custom WorldGuard flags. onEnable then creates the configuration readers, the
 * talisman definitions, the rules and the effect task, registers the three event listeners and the
 * PacketEvents bridge, and binds the ft command. onDisable stops the effect task and releases each
 * service's queued or cached state. The refresh helpers at the end forward to the update
 * listeners, so other classes need not hold those listeners themselves.
 */
package ft.keraune.funtalismans;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerPriority;

import ft.keraune.funtalismans.commands.FunTalismansCommand;
import ft.keraune.funtalismans.config.ConfigHandler;
import ft.keraune.funtalismans.config.ConfigManager;
import ft.keraune.funtalismans.config.MessageManager;
import ft.keraune.funtalismans.data.BundledTalismanResources;
import ft.keraune.funtalismans.effects.EffectHandler;
import ft.keraune.funtalismans.listeners.TalismanTotemListener;
import ft.keraune.funtalismans.listeners.TalismanUpdateListeners;
import ft.keraune.funtalismans.listeners.TalismanWorldListener;
import ft.keraune.funtalismans.manager.RarityManager;
import ft.keraune.funtalismans.manager.TalismanManager;
import ft.keraune.funtalismans.rules.RulesService;
import ft.keraune.funtalismans.rules.WorldGuardHook;
import ft.keraune.funtalismans.utils.ConsoleLog;
import ft.keraune.funtalismans.visuals.TotemPacketBridge;

import java.util.Set;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;

public final class FunTalismans extends JavaPlugin {

    /**
     * Set in onEnable and not in onLoad, so getInstance returns null during onLoad and before the
     * plugin is enabled.
     */
    private static FunTalismans instance;

    private ConfigHandler configHandler;
    private ConfigManager configManager;
    private MessageManager messageManager;
    private RarityManager rarityManager;
    private TalismanManager talismanManager;
    private RulesService rulesService;
    private EffectHandler effectHandler;
    private TalismanTotemListener totemListener;
    private TalismanUpdateListeners updateListeners;
    private TotemPacketBridge packetBridge;

    public static FunTalismans getInstance() {
        return instance;
    }

    @Override
    public void onLoad() {
        // The export runs first: flag registration writes config.conf, and a non-empty data
        // folder counts as an existing installation.
        BundledTalismanResources.installDefaultsOnce(this);
        WorldGuardHook.registerCustomFlagsFromConfig(this);
    }

    @Override
    public void onEnable() {
        // Assigned before any service is built so that code reached from the constructors below
        // and calling getInstance finds the plugin.
        instance = this;

        // Created first: it writes any missing default files and parses them, and MessageManager
        // and RarityManager read their files through getConfigHandler inside their constructors.
        configHandler = new ConfigHandler(this);
        configManager = new ConfigManager(this);
        messageManager = new MessageManager(this);
        rarityManager = new RarityManager(this);

        talismanManager = new TalismanManager(this);
        talismanManager.loadTalismans();
        rulesService = new RulesService(this);

        effectHandler = new EffectHandler(this);
        effectHandler.start();

        totemListener = new TalismanTotemListener(this);
        updateListeners = new TalismanUpdateListeners(this);
        getServer().getPluginManager().registerEvents(totemListener, this);
        getServer().getPluginManager().registerEvents(updateListeners, this);
        getServer().getPluginManager().registerEvents(new TalismanWorldListener(this), this);

        // Built after totemListener because the bridge receives that listener; it is then
        // registered with PacketEvents at NORMAL priority.
        packetBridge = new TotemPacketBridge(this, totemListener);
        PacketEvents.getAPI().getEventManager().registerListener(packetBridge, PacketListenerPriority.NORMAL);

        PluginCommand command = getCommand("ft");
        FunTalismansCommand executor = new FunTalismansCommand(this);
        command.setExecutor(executor);
        command.setTabCompleter(executor);

        ConsoleLog.statusEnabled();
    }

    @Override
    public void onDisable() {
        // Each null guard covers an onEnable that stopped partway, leaving the later fields unset,
        // so a disable never fails on a service that was never created.
        if (effectHandler != null) {
            effectHandler.stop();
        }
        if (talismanManager != null) {
            talismanManager.shutdown();
        }
        if (updateListeners != null) {
            updateListeners.clearPendingUpdates();
        }
        if (totemListener != null) {
            totemListener.clear();
        }
        // The bridge is unregistered from PacketEvents as well, so that library stops calling into
        // the plugin once it is disabled.
        if (packetBridge != null) {
            packetBridge.clear();
            PacketEvents.getAPI().getEventManager().unregisterListener(packetBridge);
        }
    }

    public ConfigHandler getConfigHandler() {
        return configHandler;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public RarityManager getRarityManager() {
        return rarityManager;
    }

    public TalismanManager getTalismanManager() {
        return talismanManager;
    }

    public RulesService getRulesService() {
        return rulesService;
    }

    public EffectHandler getEffectHandler() {
        return effectHandler;
    }

    /**
     * Reads through configManager, so it only works after onEnable has run.
     */
    public String getPrefix() {
        return configManager.getPrefix();
    }

    /**
     * This method and the two below forward to updateListeners, keep no state of their own, and
     * work only once onEnable has created that listener.
     */
    public void requestSafeTalismanCursorRefresh(Player player, Set<String> targetIds) {
        updateListeners.requestSafeCursorRefresh(player, targetIds);
    }

    public void queueOpenTalismanInventoriesForRefresh(Set<String> targetIds) {
        updateListeners.queueOpenInventoriesForRefresh(targetIds);
    }

    public void queueOpenTalismanInventoryForRefresh(Player player, Inventory inventory, Set<String> targetIds) {
        updateListeners.requestSafeOpenInventoryRefresh(player, inventory, targetIds);
    }
}
