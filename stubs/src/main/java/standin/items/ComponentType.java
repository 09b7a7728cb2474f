// Stand-in for the Paper API (implementation): a keyed data component type.
package standin.items;

import io.papermc.paper.datacomponent.DataComponentType;
import org.bukkit.NamespacedKey;

public final class ComponentType<T> implements DataComponentType.Valued<T> {
    private final NamespacedKey key;

    public ComponentType(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
