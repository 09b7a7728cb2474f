// Stand-in for the Paper API: a command declared in a plug-in's plugin.yml.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    /** Checks the permission, runs the executor and shows the usage when it returns false. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled owner and an exception thrown by the executor both raise
        // IllegalStateException here. Paper's PluginCommand raises CommandException in both cases.
        if (!owner.isEnabled()) {
            throw new IllegalStateException("Cannot execute command '" + label + "' in plugin " + owner.getName()
                    + " - plugin is disabled.");
        }
        if (!testPermission(sender)) return true;
        boolean success;
        try {
            success = executor != null && executor.onCommand(sender, this, label, args);
        } catch (Throwable ex) {
            throw new IllegalStateException("Unhandled exception executing command '" + label + "' in plugin "
                    + owner.getName(), ex);
        }
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return success;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> completions = null;
        try {
            if (completer != null) completions = completer.onTabComplete(sender, this, alias, args);
            if (completions == null && executor instanceof TabCompleter tab) {
                completions = tab.onTabComplete(sender, this, alias, args);
            }
        } catch (Throwable ex) {
            throw new IllegalStateException("Unhandled exception during tab completion for command '/" + alias
                    + "' in plugin " + owner.getName(), ex);
        }
        return completions == null ? super.tabComplete(sender, alias, args) : completions;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
