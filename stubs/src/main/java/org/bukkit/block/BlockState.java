// Stand-in for the Paper API: the state of a placed (or item-stored) block.
package org.bukkit.block;

public interface BlockState {
}
