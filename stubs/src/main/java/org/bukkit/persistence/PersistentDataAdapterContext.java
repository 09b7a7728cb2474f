// Stand-in for the Paper API: creates fresh, empty persistent data containers.
package org.bukkit.persistence;

public interface PersistentDataAdapterContext {
    PersistentDataContainer newPersistentDataContainer();
}
