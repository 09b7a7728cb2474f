/*
 * Carries one attribute modifier definition (the attribute, amount, operation and equipment slot
 * group) as an immutable value with plain getters; the constructor stores its arguments without
 * any checks, so null values pass straight through to callers.
 */
package ft.keraune.funtalismans.api;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlotGroup;

public class TalismanAttribute {
    private final Attribute type;
    private final double amount;
    private final AttributeModifier.Operation operation;
    private final EquipmentSlotGroup slotGroup;

    public TalismanAttribute(Attribute type, double amount, AttributeModifier.Operation operation, EquipmentSlotGroup slotGroup) {
        this.type = type;
        this.amount = amount;
        this.operation = operation;
        this.slotGroup = slotGroup;
    }

    public Attribute getType() { return type; }
    public double getAmount() { return amount; }
    public AttributeModifier.Operation getOperation() { return operation; }
    public EquipmentSlotGroup getSlotGroup() { return slotGroup; }
}
