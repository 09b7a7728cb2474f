// Stand-in for the Paper API (implementation): player profiles.
package standin.items;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class Profiles {
    private Profiles() {
    }

    /** A profile with this id and/or name (at least one of them). */
    public static PlayerProfile create(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) {
            throw new IllegalArgumentException("Either a UUID or a name is required");
        }
        return new Profile(id, name, new LinkedHashMap<>());
    }

    private static final class Profile implements PlayerProfile {
        private final UUID id;
        private final String name;
        private final Map<String, ProfileProperty> properties;

        private Profile(UUID id, String name, Map<String, ProfileProperty> properties) {
            this.id = id;
            this.name = name;
            this.properties = properties;
        }

        @Override
        public UUID getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Set<ProfileProperty> getProperties() {
            // Each call returns a new copy, so adding to or removing from the returned set leaves
            // the profile unchanged, unlike Paper, where the set is a live view of the profile's
            // properties.
            return new LinkedHashSet<>(properties.values());
        }

        @Override
        public void setProperty(ProfileProperty property) {
            properties.put(property.getName(), property);
        }

        @Override
        public PlayerProfile clone() {
            return new Profile(id, name, new LinkedHashMap<>(properties));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Profile p && Objects.equals(id, p.id) && Objects.equals(name, p.name)
                    && properties.equals(p.properties);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, name, properties);
        }

        @Override
        public String toString() {
            return "PlayerProfile{id=" + id + ", name=" + name + ", properties=" + properties.values() + "}";
        }
    }
}
