package ft.keraune.funtalismans.items;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import ft.keraune.funtalismans.FunTalismans;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.inventory.meta.SkullMeta;

/** Puts a base64 skin texture on a player head. */
public final class SkullUtil {
    private static final AtomicBoolean WARNED = new AtomicBoolean(false);

    private SkullUtil() {
    }

    /** Applies the texture when it is base64 of a textures JSON with a skin url; otherwise warns once and leaves the head. */
    public static void applyTexture(SkullMeta meta, String texture) {
        if (meta == null) return;
        if (!isValidTexture(texture)) {
            if (WARNED.compareAndSet(false, true)) {
                FunTalismans.getInstance().getLogger().warning("Ignoring an invalid player-head texture (expected the base64 "
                        + "value of a textures JSON with a skin url); further invalid textures are not reported until a reload.");
            }
            return;
        }
        PlayerProfile profile = Bukkit.createProfile(UUID.nameUUIDFromBytes(texture.getBytes(StandardCharsets.UTF_8)));
        profile.setProperty(new ProfileProperty("textures", texture));
        meta.setPlayerProfile(profile);
    }

    /** Lets the next invalid texture be reported again. */
    public static void resetWarning() {
        WARNED.set(false);
    }

    private static boolean isValidTexture(String texture) {
        if (texture == null || texture.isBlank()) return false;
        try {
            String json = new String(Base64.getDecoder().decode(texture.trim()), StandardCharsets.UTF_8);
            // HOCON is a superset of JSON, so the config library reads the decoded value.
            Config decoded = ConfigFactory.parseString(json);
            return decoded.hasPath("textures.SKIN.url") && !decoded.getString("textures.SKIN.url").isBlank();
        } catch (Exception e) {
            return false;
        }
    }
}
