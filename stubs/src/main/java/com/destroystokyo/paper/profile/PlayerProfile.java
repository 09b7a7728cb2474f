// Stand-in for the Paper API: a game profile (id, name, properties such as the skin texture).
package com.destroystokyo.paper.profile;

import java.util.Set;
import java.util.UUID;

public interface PlayerProfile extends Cloneable {
    UUID getId();

    String getName();

    Set<ProfileProperty> getProperties();

    /** Replaces any property of the same name. */
    void setProperty(ProfileProperty property);

    PlayerProfile clone();
}
