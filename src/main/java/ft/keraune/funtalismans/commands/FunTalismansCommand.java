/*
 * Handles /ft and its tab completion. Each subcommand is gated by a permission of the form
 * funtalismans.<sub>. give resolves a player, a talisman and an optional amount, then adds the
 * items and drops whatever does not fit. reload re-reads the files and definitions, reports any
 * definition errors, and on success queues item maintenance and an effect refresh. update starts a
 * realtime item update whose callback later reports back to the same sender. Every reply is a
 * messages.conf key whose {placeholders} are filled before sending.
 */
package ft.keraune.funtalismans.commands;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.Talisman;
import ft.keraune.funtalismans.data.TalismanLoader;
import ft.keraune.funtalismans.items.TalismanItemBuilder;
import ft.keraune.funtalismans.manager.TalismanManager;
import ft.keraune.funtalismans.utils.ConsoleLog;
import ft.keraune.funtalismans.utils.MessageUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** The /ft command: give, reload and update. */
public final class FunTalismansCommand implements TabExecutor {
    /**
     * This list is the only gate on subcommand names, and its order sets the order of tab
     * suggestions and usage lines; the switch in onCommand relies on it holding exactly these
     * three.
     */
    private static final List<String> SUB_COMMANDS = List.of("give", "reload", "update");

    private final FunTalismans plugin;

    public FunTalismansCommand(FunTalismans plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments sub becomes "", which is not listed, so a bare /ft prints the usage;
        // matching ignores case, so /ft RELOAD works.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // Unknown and unpermitted subcommands get the same reply, which lists only the subcommands
        // the sender may use.
        if (!SUB_COMMANDS.contains(sub) || !sender.hasPermission(permission(sub))) {
            sendUsage(sender);
            return true;
        }
        switch (sub) {
            case "give" -> give(sender, args);
            case "reload" -> reload(sender);
            // Reached only for "update", since the check above lets through nothing else.
            default -> update(sender);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            for (String sub : SUB_COMMANDS) {
                if (sender.hasPermission(permission(sub))) options.add(sub);
            }
        } else if (args[0].equalsIgnoreCase("give") && sender.hasPermission(permission("give"))) {
            if (args.length == 2) {
                for (Player player : Bukkit.getOnlinePlayers()) options.add(player.getName());
            } else if (args.length == 3) {
                options.addAll(plugin.getTalismanManager().getTalismanIds());
            }
        }
        // Suggestions are kept when they start with the last typed argument, ignoring case; for
        // example "re" keeps "reload" and drops "give" and "update".
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(typed));
        return options;
    }

    private void give(CommandSender sender, String[] args) {
        if (args.length < 3) {
            send(sender, "commands.usage.give", Map.of());
            return;
        }
        // Needs the exact online name; partial names are not matched.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            send(sender, "commands.give.player-not-found", Map.of("player", args[1]));
            return;
        }
        Talisman talisman = plugin.getTalismanManager().getTalisman(args[2]);
        if (talisman == null) {
            send(sender, "commands.give.talisman-not-found", Map.of("talisman", args[2]));
            return;
        }
        // With no fourth argument the amount is 1; otherwise the validator checks it against the
        // configured maximum and each error has its own message.
        int maximum = plugin.getConfigManager().getMaxGiveAmount();
        GiveAmountValidator.Result result = args.length > 3
                ? GiveAmountValidator.validate(args[3], maximum)
                : new GiveAmountValidator.Result(1, GiveAmountValidator.Error.NONE);
        switch (result.error()) {
            case NOT_INTEGER -> send(sender, "commands.give.amount-not-integer", Map.of("amount", args[3]));
            case NOT_POSITIVE -> send(sender, "commands.give.amount-not-positive", Map.of("amount", args[3]));
            case TOO_LARGE -> send(sender, "commands.give.amount-too-large",
                    Map.of("amount", args[3], "max", String.valueOf(Math.max(1, maximum))));
            // Reached only when the validation reported no error.
            default -> giveItems(sender, target, talisman, result.amount());
        }
    }

    /**
     * Builds the item once and adds copies in full stacks; for example 40 items with a stack size
     * of 16 are added as 16, 16 and 8.
     */
    private void giveItems(CommandSender sender, Player target, Talisman talisman, int amount) {
        ItemStack item = TalismanItemBuilder.build(talisman, plugin);
        int remaining = amount;
        while (remaining > 0) {
            ItemStack stack = item.clone();
            // Math.max(1, ...) keeps every stack at least one item, so remaining always shrinks
            // and the loop ends even if getMaxStackSize reported zero.
            stack.setAmount(Math.min(remaining, Math.max(1, item.getMaxStackSize())));
            remaining -= stack.getAmount();
            // addItem returns what did not fit, and those stacks are dropped at the player's
            // position, so the full amount is always handed out.
            for (ItemStack leftover : target.getInventory().addItem(stack).values()) {
                target.getWorld().dropItem(target.getLocation(), leftover);
            }
        }
        // Queues an effect refresh so the new talismans take effect; the success message reports
        // the requested amount.
        plugin.getEffectHandler().queueRefresh(target);
        send(sender, "commands.give.success", Map.of(
                "player", target.getName(), "talisman", talisman.getId(), "amount", String.valueOf(amount)));
    }

    /**
     * Order matters: ConfigHandler re-parses the files first, then the message and rarity managers
     * take the freshly read contents from it.
     */
    private void reload(CommandSender sender) {
        long started = System.currentTimeMillis();
        TalismanManager manager = plugin.getTalismanManager();
        ConsoleLog.reloadHeader();
        plugin.getConfigHandler().reload();
        plugin.getConfigManager().reload();
        plugin.getMessageManager().reload();
        plugin.getRarityManager().reload();
        ConsoleLog.reloadConfig();

        TalismanManager.ReloadDiff diff = null;
        // When the definitions fail, each error is reported and diff stays null, so the
        // maintenance, effect refresh and success message below are skipped; rarities and rules
        // are still reloaded.
        try {
            diff = manager.reloadDefinitions();
        } catch (TalismanManager.DefinitionReloadException exception) {
            send(sender, "commands.reload.failed", Map.of("count", String.valueOf(exception.errors().size())));
            for (TalismanLoader.LoadError error : exception.errors()) {
                send(sender, "commands.reload.error", Map.of("target", error.displayTarget(), "message", error.message()));
            }
        }
        if (diff != null) {
            ConsoleLog.reloadDefinitions();
            ConsoleLog.reloadTalismans(manager.getTalismans().size());
        }
        ConsoleLog.reloadRarities(plugin.getRarityManager().getRarityCount());
        // Runs on both the success and the failure path.
        plugin.getRulesService().reload(true);

        if (diff != null) {
            ConsoleLog.reloadDiff(diff);
            // Item maintenance is queued after every successful reload; the console only reports
            // queued players when the diff has item changes.
            manager.queueReloadMaintenance(null);
            if (plugin.getConfigManager().isMaintenanceConsoleLogsEnabled()) {
                if (diff.hasItemChanges()) {
                    ConsoleLog.reloadQueued(manager.getRealtimeUpdatePlayerCount());
                } else {
                    ConsoleLog.reloadMaintenanceSkipped();
                }
            }
            plugin.getEffectHandler().queueRefreshAllOnlinePlayers();
            send(sender, "commands.reload.success", Map.of("count", String.valueOf(manager.getTalismans().size())));
        }
        // The footer logs the elapsed milliseconds whether or not the definitions reloaded.
        ConsoleLog.reloadFooter(System.currentTimeMillis() - started);
    }

    private void update(CommandSender sender) {
        TalismanManager manager = plugin.getTalismanManager();
        // The callback runs when the manager delivers its report and tells the same sender whether
        // the run was cancelled or completed, with the changed-player count and duration.
        manager.startRealtimeUpdate("manual", report -> send(sender,
                report.cancelled() ? "commands.update.cancelled" : "commands.update.completed", Map.of(
                "players", String.valueOf(report.playersChanged()), "ms", String.valueOf(report.durationMillis()))));
        ConsoleLog.liveUpdateQueued("manual", manager.getRealtimeUpdatePlayerCount());
        send(sender, "commands.update.started", Map.of("players", String.valueOf(manager.getRealtimeUpdatePlayerCount())));
    }

    /**
     * Prints one usage line for each permitted subcommand and falls back to the no-permission
     * message when there are none.
     */
    private void sendUsage(CommandSender sender) {
        boolean any = false;
        for (String sub : SUB_COMMANDS) {
            if (sender.hasPermission(permission(sub))) {
                send(sender, "commands.usage." + sub, Map.of());
                any = true;
            }
        }
        if (!any) {
            send(sender, "commands.no-permission", Map.of());
        }
    }

    /**
     * Every reply goes through getRawMessage, which fills each {key} from the map before the text
     * is sent.
     */
    private void send(CommandSender sender, String key, Map<String, String> placeholders) {
        MessageUtil.send(sender, plugin.getMessageManager().getRawMessage(key, placeholders));
    }

    private static String permission(String sub) {
        return "funtalismans." + sub;
    }
}
