// Stand-in for the Paper API: executor and tab completer in one.
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
