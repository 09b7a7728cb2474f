package ft.keraune.funtalismans.manager;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigUtil;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.TalismanRarity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Rarities from rarities.conf: each top-level key is a rarity id with name, color and dropGlowColor. */
public final class RarityManager {
    private static final String DEFAULT_RARITY = "common";

    private final FunTalismans plugin;
    private Map<String, TalismanRarity> rarities = Map.of();

    public RarityManager(FunTalismans plugin) {
        this.plugin = plugin;
        reload();
    }

    /** Rebuilds the rarities from rarities.conf as the ConfigHandler last read it. */
    public void reload() {
        Config config = plugin.getConfigHandler().getConfig("rarities.conf");
        Map<String, TalismanRarity> loaded = new HashMap<>();
        for (String id : config.root().keySet()) {
            try {
                Config entry = config.getConfig(ConfigUtil.joinPath(id));
                String name = entry.hasPath("name") ? entry.getString("name") : id;
                String color = entry.hasPath("color") ? entry.getString("color") : "&f";
                String glow = entry.hasPath("dropGlowColor") ? entry.getString("dropGlowColor") : null;
                loaded.put(id.toLowerCase(Locale.ROOT), new TalismanRarity(id, name, color, glow));
            } catch (Exception e) {
                plugin.getLogger().warning("Invalid rarity '" + id + "' in rarities.conf: " + e.getMessage());
            }
        }
        rarities = Map.copyOf(loaded);
    }

    /** The rarity with this id (any case); an unknown or null id gives the "common" rarity, or null without one. */
    public TalismanRarity getRarity(String id) {
        TalismanRarity rarity = id == null ? null : rarities.get(id.toLowerCase(Locale.ROOT));
        return rarity != null ? rarity : rarities.get(DEFAULT_RARITY);
    }

    public int getRarityCount() {
        return rarities.size();
    }
}
