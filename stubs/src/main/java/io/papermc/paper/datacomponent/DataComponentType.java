// Stand-in for the Paper API: the type of an item data component.
package io.papermc.paper.datacomponent;

import org.bukkit.Keyed;

public interface DataComponentType extends Keyed {
    /** A component type that carries a value of type T. */
    interface Valued<T> extends DataComponentType {
    }
}
