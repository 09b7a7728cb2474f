// Stand-in for the Paper API: the owner profile (and so the texture) of a head.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;

public interface SkullMeta extends ItemMeta {
    PlayerProfile getPlayerProfile();

    void setPlayerProfile(PlayerProfile profile);
}
