// Stand-in for the Paper API: a keyed attribute modifier (amount, operation, slot group).
package org.bukkit.attribute;

import java.util.Objects;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;

/**
 * Only the key-based constructor exists; Bukkit's class also has deprecated UUID and name
 * constructors and is configuration-serializable.
 */
public final class AttributeModifier implements Keyed {
    public enum Operation { ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1 }

    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlotGroup slotGroup;

    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slotGroup) {
        this.key = Objects.requireNonNull(key, "key");
        this.amount = amount;
        this.operation = Objects.requireNonNull(operation, "operation");
        this.slotGroup = Objects.requireNonNull(slotGroup, "slotGroup");
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public double getAmount() {
        return amount;
    }

    public Operation getOperation() {
        return operation;
    }

    public EquipmentSlotGroup getSlotGroup() {
        return slotGroup;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AttributeModifier m && key.equals(m.key) && Double.compare(amount, m.amount) == 0
                && operation == m.operation && slotGroup == m.slotGroup;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, amount, operation, slotGroup);
    }

    @Override
    public String toString() {
        return "AttributeModifier{key=" + key + ", amount=" + amount + ", operation=" + operation
                + ", slotGroup=" + slotGroup + "}";
    }
}
