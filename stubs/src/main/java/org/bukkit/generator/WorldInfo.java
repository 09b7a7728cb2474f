// Stand-in for the Paper API: the identity of a world.
package org.bukkit.generator;

import java.util.UUID;

public interface WorldInfo {
    String getName();

    UUID getUID();
}
