// Stand-in for the Paper API: the item data component types the plug-in uses.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.CustomModelData;
import io.papermc.paper.datacomponent.item.DeathProtection;
import standin.items.ComponentType;

/**
 * Only three types; Paper's class has one per vanilla item component.
 */
public final class DataComponentTypes {
    public static final DataComponentType.Valued<CustomModelData> CUSTOM_MODEL_DATA = new ComponentType<>("custom_model_data");
    public static final DataComponentType.Valued<DeathProtection> DEATH_PROTECTION = new ComponentType<>("death_protection");
    public static final DataComponentType.Valued<Integer> MAX_STACK_SIZE = new ComponentType<>("max_stack_size");

    private DataComponentTypes() {
    }
}
