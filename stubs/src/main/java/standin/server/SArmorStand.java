// Stand-in server runtime: an armour stand with its equipment.
package standin.server;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.inventory.EntityEquipment;

public final class SArmorStand extends SLiving implements ArmorStand {
    private final SEquipment equipment = new SEquipment();

    SArmorStand(SWorld world, Location location) {
        super(world, location, UUID.randomUUID());
    }

    @Override
    public EntityEquipment getEquipment() {
        return equipment;
    }
}
